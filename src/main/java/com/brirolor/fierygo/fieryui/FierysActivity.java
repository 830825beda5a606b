/*
 * Shows the print servers held by FierysViewData and keeps each entry's status current. The layout
 * decides the mode: if it contains the list view, the phone mode is used, with a portrait list
 * backed by mFieryDetailsList. Otherwise the tablet mode is used, with a single-row grid of
 * inflated cells and a consumables panel for the selected cell. Updates arrive by two routes:
 * callbacks through the UI interfaces while this activity is registered, from onResume to onPause,
 * and a local broadcast receiver registered over the same span. Adding, editing and removing
 * entries go through a login dialog or activity, a photo activity and a contextual action mode.
 * Intro, what's-new and welcome overlays depend on registration, a persisted flag and whether any
 * server is connected.
 */
package com.brirolor.fierygo.fieryui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.analytics.FieryAnalytics;
import com.brirolor.fierygo.analytics.FieryAnalytics.AnalyticsView;
import com.brirolor.fierygo.fiery.Fiery;
import com.brirolor.fierygo.fiery.Fiery.FieryStatus;
import com.brirolor.fierygo.fiery.FieryConnectUIInterface;
import com.brirolor.fierygo.fiery.FieryConsumablesUIInterface;
import com.brirolor.fierygo.fiery.FieryUIInterface;
import com.brirolor.fierygo.slidingtabs.SingleRowGridLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the connect, consumables, wifi-down and fiery-down callbacks, so connection results
 * and losses reach this screen directly. Also implements the click listeners for both the phone
 * list and the tablet grid.
 */
public class FierysActivity extends Activity
							implements FieryConnectUIInterface, 
									AdapterView.OnItemClickListener, 
									SingleRowGridLayout.GridLayoutItemClickListener,
									FieryConsumablesUIInterface,
									WifiDownInterface,
									FieryDownInterface {
	private static final String LOG_TAG = "FieryGo";
	private static final String LOGIN_DIAlOG = "LOGIN_DIAlOG";
	private static final String SELECTED_FIERY_INDEX = "SELECTED_FIERY_INDEX";
	/**
	 * Phone-only rows for the list adapter. Row i mirrors position i of getConnectedFierys(). Each
	 * map holds the adapter keys name, devicename, status and statusimage, plus isprinting, which
	 * is used to detect when printing starts or stops.
	 */
	private List<HashMap<String, Object>> mFieryDetailsList  = new ArrayList<HashMap<String, Object>>();
	
	ActionMode mActionMode = null;
	boolean mIsPhoneView = false;
	private ListView mListView = null;
	private SingleRowGridLayout mGridView = null;
	/**
	 * Grid selection waiting to be applied on the next onResume, or -1 for none. It is set from
	 * saved state or after a new server connects, and onResume resets it to -1 once applied.
	 */
	private int mTabletSelectedIndex = -1;
	
	private MenuItem mAddFieryMenu = null;
	
    private AlertDialog mLoginDialog = null;
    private View mLoginView = null;
    
    private AlertDialog mInfoDialog = null;
    private View mInfoView = null;
    
    /**
     * Set when the terms of use were launched. The next tablet onResume deletes the EULA file and
     * media directory, then clears the flag.
     */
    private boolean mDeleteEULAFile = false;
    /**
     * Cached copy of the persisted what's-new flag. It gates the welcome screen and the Add menu
     * item.
     */
    private boolean mWhatsNewShown = false;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The shared data object must be initialised before any getFierysViewData() call in this
		// class.
		FierysViewData.init(this.getApplication().getApplicationContext());
		
		// Check to see if "What is new" is shown
		mWhatsNewShown = FierysViewData.getFierysViewData().isWhatsNewShown();
		
		setContentView(R.layout.activity_fierys);
		setTitle(R.string.title_activity_fierys);

		// get list view for phone view
		mListView = (ListView) findViewById(R.id.fierysList);
		// The presence of the list view in the inflated layout is the only test for phone mode.
		// Without it, the grid layout is expected to exist.
		if (mListView != null) {
			mIsPhoneView = true;
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			mListView.setOnItemClickListener(this);
			// Each key in a row map binds to the view id at the same index. statusimage holds a
			// drawable resource id stored as a string.
			String[] from = new String[] { "name", "devicename", "status",
					"statusimage" };
			int[] to = new int[] { R.id.fieryName, R.id.fieryDevicename, R.id.fieryStatus, R.id.fieryStatusImage };
			FierysStatusAdapter statusAdapter = new FierysStatusAdapter(
					this, mFieryDetailsList, R.layout.fierys_list_row, from, to);
			mListView.setAdapter(statusAdapter);

			// enhance the simple adapter to support click
			mListView.setLongClickable(true);
			// Single-choice mode lets onActionItemClicked read the long-pressed row back with
			// getCheckedItemPosition().
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mListView
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> adapterView, View view,
								int position, long l) {
							// The row is checked before the action mode starts, so the delete and
							// edit actions know which row to act on.
							mListView.setItemChecked(position, true);
							mActionMode = startActionMode(mActionModeCallback);

							return true;

						}

					});
		}else {
			// if is tablet view
			mGridView = (SingleRowGridLayout)findViewById(R.id.fierysGridLayout);
			mGridView.setOnGridLayoutItemListener(this);
		}

		// Created once here. onResume registers it with a filter that depends on the mode, and
		// onPause unregisters it.
		mBroadcastReceiver = new BroadcastReceiver() {
			@SuppressWarnings("unchecked")
			@Override
			public void onReceive(Context context, Intent intent) {
				
				if(intent.getAction() == "DEVICE_NOTIFICATION") {
					HashMap<String, String> status = (HashMap<String, String>)intent.getSerializableExtra("DEVICE_NOTIFICATION");
					String ip = status.get("ip");
					// The index in the connected list doubles as the row or cell index. -1 means
					// the ip is not connected, and the notification is ignored.
					int position = FierysViewData.getFierysViewData().getConnectedFierys().indexOf(ip);
					if (position != -1) {
						refreshFieryDetails(ip, position, true, false);
						if (!mIsPhoneView) {
							String statusEvent = status.get("status");
							
							// On a tablet, DeviceDown hides the progress area (a null progress
							// does this) and re-evaluates the cell's Jobs button.
							if (statusEvent.equals("DeviceDown")) {
								updatePrintProgressView(ip, null);
								setFieryCellJobsButtonState(ip);
							}
						}
					}
				}
				else if(intent.getAction() == "JOB_PRINT_NOTIFICATION") {
					HashMap<String, String> status = (HashMap<String, String>)intent.getSerializableExtra("JOB_PRINT_NOTIFICATION");
					String ip = status.get("ip");
					int position = FierysViewData.getFierysViewData().getConnectedFierys().indexOf(ip);
					// Also bounded by the row count, because a newly connected server may not have
					// a row yet.
					if(position != -1 && position < mFieryDetailsList.size()) {
						HashMap<String, Object> fieryDetails = mFieryDetailsList.get(position);
						Boolean isPrinting = (Boolean)fieryDetails.get("isprinting");
						boolean hasTitle = status.containsKey("title");
						// A title key means a job is printing. The row is rewritten only when this
						// differs from the stored flag. For example, stored false plus a
						// notification with a title gives true and a refresh, while later
						// notifications with a title change nothing.
						if (isPrinting != hasTitle) {
							// printing state changed. refresh list view
							fieryDetails.put("isprinting", hasTitle);
							refreshFieryDetails(ip, position, true, false);

						}
					}
				}
				else if(intent.getAction() == "JOB_PROGRESS_PRINT_NOTIFICATION") {
					HashMap<String, String> progress = (HashMap<String, String>)intent.getSerializableExtra("JOB_PROGRESS_PRINT_NOTIFICATION");
					String ip = progress.get("ip");
					updatePrintProgressView(ip, progress);
				}
				else if(intent.getAction() == "CONSUMABLES_NOTIFICATION") {
					ArrayList<String> consumables = (ArrayList<String>)intent.getSerializableExtra("CONSUMABLES_NOTIFICATION");
							
					// Only the first element is read, as the ip. The panel refreshes only if that
					// ip is the selected cell.
					refreshConsumables(consumables.get(0));
				}
			}
		};
		
		// Restores the tablet's pending selection and reopens the login dialog that
		// onSaveInstanceState dismissed.
		if (savedInstanceState != null) {
			if (!mIsPhoneView) { 
				mTabletSelectedIndex = savedInstanceState.getInt(SELECTED_FIERY_INDEX);
			}
			if (!mIsPhoneView && savedInstanceState.getBoolean(LOGIN_DIAlOG)) {
		
		        // Recreate the dialog.
				launchLoginDialog();
		    }
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.fierys, menu);
		mAddFieryMenu = menu.findItem(R.id.action_addFiery);
		
		// show Add Fiery button only if What is New is shown and atleast one Fiery exists.
		boolean visible = mWhatsNewShown && FierysViewData.getFierysViewData().getConnectedFierys().size() > 0;
		mAddFieryMenu.setVisible(visible);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The phone uses separate activities. The tablet uses dialogs hosted in this activity.
		case R.id.action_addFiery:
			if (mIsPhoneView) {
				startActivity(new Intent(this, LoginActivity.class));
			} else {
				launchLoginDialog();
			}
			return true;
		case R.id.action_info:
			if (mIsPhoneView) {
				startActivity(new Intent(this, InfoActivity.class));
			} else {
				launchInfoDialog();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
    
    /**
     * The phone starts LoginActivity expecting a result under
     * FierysViewData.ACTIVITY_REQUEST_CODE. The tablet opens the login dialog instead.
     */
    public void onGetStarted(View view) {
    	if (mIsPhoneView) {
    		startActivityForResult(new Intent(this, LoginActivity.class), FierysViewData.ACTIVITY_REQUEST_CODE);
    	} else {
    		launchLoginDialog();
    	}
	}
    
    private void launchLoginDialog() {
    	// The dialog and its view are built once and reused. On reuse, both buttons are
    	// re-enabled, because an earlier add attempt may have disabled them.
    	if( mLoginDialog == null) {
			// Inflate the dialog layout
			if (mLoginView == null) {
				mLoginView = getLayoutInflater().inflate(R.layout.dialog_login, null);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(mLoginView);
			builder.setTitle(getResources().getString(R.string.add_fiery))
			// Add action buttons
			.setPositiveButton(R.string.add_fiery, null)
			.setNegativeButton(R.string.cancel, null);
	
			mLoginDialog = builder.create();
			// The dialog can only be closed by its buttons or a dismiss call, never by touching
			// outside it.
			mLoginDialog.setCanceledOnTouchOutside(false);

			// Whatever dismisses the dialog, the LoginFragment inside it is closed.
			mLoginDialog.setOnDismissListener(
					new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								LoginFragment loginFragment = (LoginFragment) (getFragmentManager().findFragmentById(R.id.loginFragment));
								if (loginFragment != null) {
									loginFragment.close();
								}
							}
				    	}
			    );
		} else {
			mLoginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			mLoginDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
		}
		mLoginDialog.show();
		mLoginDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// Fixed 450dp width, converted to pixels, with the height wrapping the content. It is
		// applied after show() on the shown window.
		mLoginDialog.getWindow().setLayout(FierysViewData.getFierysViewData().convertDpToPixel(450), ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Override the button handlers after show so a click does not dismiss the dialog
		mLoginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
		       @Override
		       public void onClick(View view) {
		           LoginFragment loginFragment = (LoginFragment)(getFragmentManager().findFragmentById(R.id.loginFragment));
		           if (loginFragment == null) {
		        	   return;
		           }
		           // onAddFiery returning true means an attempt started. Both buttons stay
		           // disabled until didReceiveConnectFail re-enables them or a success dismisses
		           // the dialog.
		           if (loginFragment.onAddFiery(null)) {
		        	   mLoginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		        	   mLoginDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
		           }
		       }
		   });
		
		// Cancel closes the fragment and dismisses the dialog only when the fragment is found.
		mLoginDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
		       @Override
		       public void onClick(View view) {
		           LoginFragment loginFragment = (LoginFragment)(getFragmentManager().findFragmentById(R.id.loginFragment));
		           if (loginFragment != null) {
		        	   loginFragment.close();
		        	   mLoginDialog.dismiss();
				    }
		       }
		   });
    }
    
    private void launchInfoDialog() {
    	// Logged as the About screen every time the dialog opens. Cancelling it switches the
    	// analytics screen back to the cover flow.
    	FieryAnalytics.getInstance().startScreen(AnalyticsView.ViewAbout);
    	
    	// Built once and reused, like the login dialog. Unlike it, this one may be cancelled by
    	// touching outside.
    	if( mInfoDialog == null) {
			// Inflate the dialog layout
			if (mInfoView == null) {
				mInfoView = getLayoutInflater().inflate(R.layout.activity_info, null);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(mInfoView);
			builder.setTitle(getResources().getString(R.string.about));
			builder.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							FieryAnalytics.getInstance().startScreen(AnalyticsView.ViewFierysCoverFlow);
						}
			    	}
			    );
	
			mInfoDialog = builder.create();
			mInfoDialog.setCanceledOnTouchOutside(true);

		}
		mInfoDialog.show();
		mInfoDialog.getWindow().setLayout(FierysViewData.getFierysViewData().convertDpToPixel(450), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
	public void onTermsOfUse(View view) {
		FieryAnalytics.getInstance().startScreen(AnalyticsView.TermsOfUse);
		
		// A true result marks the EULA file for deletion when the user returns to this activity.
		if(FierysViewData.launchTermsOfUse(this)) {
			mDeleteEULAFile = true;
		}
	}
	
	public void onPrivacyStatement(View view) {
		FieryAnalytics.getInstance().startScreen(AnalyticsView.PrivacyStatement);
		
		FierysViewData.launchPrivacyStatement(this);
	}
	
	/**
	 * Hides what's-new and persists the flag. The welcome check can then run, because it returns
	 * early while the flag is false.
	 */
	public void onWhatsNewDone(View view) {
		((RelativeLayout)findViewById(R.id.whatsNewLayout)).setVisibility(View.GONE);
		setWhatsNewShown();
		
		showWelcomeScreen();
	}
	
	public void onWhatsNewLayout(View view) {
	}
	
	/**
	 * Registers with a fixed value, then re-evaluates the intro overlay.
	 */
	public void onSkipSignIn(View view) {
		FierysViewData.getFierysViewData().register("dummyValue");
		showIntroScreen();
	}
	
	public void onSignIn(View view) {
		startActivity(new Intent(this, PassportSignInActivity.class));
	}
	
	public void onSignUp(View view) {
		// Records the sign-up status, then opens the registration page in a browser with a VIEW
		// intent.
		FieryAnalytics.getInstance().setAppStatus(FieryAnalytics.AnalyticsAppStatus.AppStatusSignUp);

		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://signup.example/account/register"));
		startActivity(intent);
	}
	
	/**
	 * Asks for confirmation first. The entry is captured now, so the confirmed removal targets the
	 * server at selectedRow when the action was chosen.
	 */
	private void removeFiery(final int selectedRow) {
		final Fiery fiery = FierysViewData.getFierysViewData().getFiery(selectedRow);

		AlertDialog.Builder builder = new AlertDialog.Builder(FierysActivity.this);
		builder.setTitle(R.string.remove_fiery);
		builder.setMessage(String.format(this.getString(R.string.remove_fiery_message), fiery.getName()))
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (mIsPhoneView) {
					// The analytics view name depends on the mode: table on phone, cover flow on
					// tablet.
					FieryAnalytics.getInstance().deleteFiery(fiery.getDeviceName(), AnalyticsView.ViewFierysTable);
				} else {
					FieryAnalytics.getInstance().deleteFiery(fiery.getDeviceName(), AnalyticsView.ViewFierysCoverFlow);
				}
				
				// Removed from the shared data by ip before the row or cell goes, so later
				// refreshes read the shorter connected list.
				FierysViewData.getFierysViewData().removeFiery(fiery.getIp());

				if (mIsPhoneView) {
					// Rows mirror the connected order, so the row at the same index is dropped.
					// The refresh then rewrites the rows that remain.
					mFieryDetailsList.remove(selectedRow);
					refreshFierysDetails();
				} else {
					mGridView.removeItem(selectedRow);
					// With cells left, the panel and Jobs buttons are refreshed for the new
					// selection. When the grid empties, they are skipped.
					if (mGridView.size() > 0) {
						refreshConsumables();
						setFieryCellJobsButtonState();
					}
				}
				
				// Brings back the welcome overlay if the last server was removed.
				showWelcomeScreen();
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog askForDeletion = builder.create();
		askForDeletion.show();
	}
    
    /**
     * Action Mode for Fiery List rows and cells
     **/
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	mode.getMenuInflater().inflate(R.menu.fierys_actionmode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        	// False reports that the menu was not changed.
        	return false; 
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	// Get list or grid cell position
        	int itemPosition;
        	// The target comes from the list's checked row on phone or the grid's checked cell on
        	// tablet.
        	if (mIsPhoneView) {
        		itemPosition = mListView.getCheckedItemPosition();
        	} else {
        		itemPosition = mGridView.getCheckedIndex();
        	}
            
            switch (item.getItemId()) {
                case R.id.fiery_action_delete:
                	removeFiery(itemPosition);
                    break;
                case R.id.fiery_action_edit:
                	editFiery(itemPosition);
                    break;
                default:
                    break;
            }
            
            // Finish and closes the ActionMode
            mode.finish();
            
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        	// Cleared so that later taps open details again instead of just finishing the mode.
        	mActionMode = null;
        }
    };
    
    /**
     * Records the ip that startPhotoActivity will read. An existing image opens the history view;
     * otherwise the camera is launched.
     */
    private void editFiery(int position) {
		final String ip = FierysViewData.getFierysViewData().getConnectedFierys().get(position);
		FierysViewData.getFierysViewData().setPhotoFieryIp(ip);
		
		File file = new File(FierysViewData.getFierysViewData().getFieryImagePath(ip, false));
		if (file.exists()) {
			startPhotoActivity(PHOTO_HISTORY);
		} else {
			startPhotoActivity(PHOTO_CAMERA_LAUNCH);
		}
    }
    
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (hasFocus && !mIsPhoneView) {
			// On tablets the grid is laid out again whenever the window regains focus.
			mGridView.layout();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	    // Set current activity as the interface when app becomes active
		FierysViewData.getFierysViewData().setFieryUIInterface(this);
		
		if (mIsPhoneView) {
			FieryAnalytics.getInstance().startScreen(AnalyticsView.ViewFierysTable);
		} else {
			if (mInfoDialog != null && mInfoDialog.isShowing()) {
				FieryAnalytics.getInstance().startScreen(AnalyticsView.ViewAbout);
			} else {
				FieryAnalytics.getInstance().startScreen(AnalyticsView.ViewFierysCoverFlow);
			}
		}

		showIntroScreen();
		
		showWelcomeScreen();
		
		if (!mIsPhoneView) {
			// A one-shot request to select a given server. It is cleared before use, so it applies
			// only once.
			String switchServerIp = FierysViewData.getFierysViewData().getSwitchServerIp();
			
			if (switchServerIp != null) {
				FierysViewData.getFierysViewData().setSwitchServerIp(null);
				int fieryPosition = FierysViewData.getFierysViewData().getFieryIndex(switchServerIp);

        		mGridView.selectItem(fieryPosition);
        		refreshConsumables();
        		setFieryCellJobsButtonState();
			}
		}
		
		// When a photo is pending, for example one requested during connect, the photo activity
		// starts. Receiver registration and the selection refresh are then skipped for this
		// resume.
		if (FierysViewData.getFierysViewData().getPhotoFieryIp() != null) {
			startPhotoActivity(PHOTO_CAMERA);
		} else {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("DEVICE_NOTIFICATION");
			
			// The phone only needs print start and stop. The tablet needs progress and consumables
			// for its cells and panel.
			if(mIsPhoneView) {
				intentFilter.addAction("JOB_PRINT_NOTIFICATION");
			} else {
				intentFilter.addAction("JOB_PROGRESS_PRINT_NOTIFICATION");
				intentFilter.addAction("CONSUMABLES_NOTIFICATION");
			}
			
			LocalBroadcastManager
			.getInstance(FierysViewData.getFierysViewData().getAppContext())
			.registerReceiver(mBroadcastReceiver, intentFilter);

			refreshFierysDetails();
			
			if (!mIsPhoneView) {
				// A pending index from saved state or a new connection wins. Otherwise the current
				// selection is kept, and -1 (none) becomes 0.
				if (mTabletSelectedIndex != -1) {
					mGridView.selectItem(mTabletSelectedIndex);
					mTabletSelectedIndex = -1;
				} else {
					int index = mGridView.getSelectedIndex();
					if (index < 0) {
						index = 0;
					}
					mGridView.selectItem(index);
				}
				
				refreshConsumables();
        		setFieryCellJobsButtonState();
			}
		}
		
		if(!mIsPhoneView) {
			//if returning from terms of use, delete EULA file
			if(mDeleteEULAFile) {
				File file = new File(FierysViewData.getFierysViewData().getEULAFilePath());
				file.delete();
				
				// Delete downloaded terms of use
				FierysViewData.getFierysViewData().deleteMediaDir();
				
				mDeleteEULAFile = false;
			}
		}
	
		// Runs on every resume, including the photo path, so the rows or cells match the shared
		// data even when the block above was skipped.
		refreshFierysDetails();
	}
	
	@Override
	public void onPause() {
	    super.onPause();  // Always call the superclass method first

	    // resetting the interface when app becomes inactive
	    FierysViewData.getFierysViewData().setFieryUIInterface(null);

	    // Unregister since the activity is not visible
	    LocalBroadcastManager.getInstance(FierysViewData.getFierysViewData().getAppContext()).unregisterReceiver(mBroadcastReceiver);
	}
	 
	@Override
	public void onStop() {
		super.onStop();
		
		if (!mIsPhoneView) {
			// Releases the cell background bitmaps while the activity is stopped.
			// refreshFierysDetails in onResume passes isNewCell as true, which loads them again.
			for (int i = 0; i < mGridView.size(); i++) {
		        View fieryCell = mGridView.getItem(i);
		       
	        	ImageView cellBackgroundImage = (ImageView) fieryCell.findViewById(R.id.fieryImageView);
	        	if (cellBackgroundImage != null) {
	        		cellBackgroundImage.setImageBitmap(null);
	        	}
	        }
		}
	}

	@Override
	public void onTrimMemory(int level) {
		// Memory trimming is handled entirely by the shared data object.
		FierysViewData.getFierysViewData().onTrimMemory(level);
	}

	@Override
	  public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Dismissed here so the dialog does not outlive this instance. onCreate reopens it on
		// tablets when the flag is present.
		if (mLoginDialog != null && mLoginDialog.isShowing()) {
			mLoginDialog.dismiss();
			savedInstanceState.putBoolean(LOGIN_DIAlOG, true);
		}

       if (!mIsPhoneView) {
		   // Save the current selected tab whenever the activity or fragment state changes.
		   if (mTabletSelectedIndex == -1) {
			   savedInstanceState.putInt(SELECTED_FIERY_INDEX, mGridView.getSelectedIndex());
		   } else {
			   savedInstanceState.putInt(SELECTED_FIERY_INDEX, mTabletSelectedIndex);
		   }
	   }
	}
	
	/**
	 * While the login dialog is open, the fragment reports whether the ip is a newly added server.
	 * A new server is logged, its index is kept for the next onResume, the dialog closes and
	 * overlays update. An already-connected server, or any success without the dialog, only
	 * refreshes its entry. Always returns false.
	 */
	@Override
	public boolean didReceiveConnectSuccess(String ip) {
		if (mLoginDialog != null && mLoginDialog.isShowing()) {
			boolean newFiery = ((LoginFragment)(getFragmentManager().findFragmentById(R.id.loginFragment)))
       			.didReceiveConnectSuccess(ip);
			if (newFiery) {
				FieryAnalytics.getInstance().addFiery(FierysViewData.getFierysViewData().getFiery(ip).getDeviceName(), AnalyticsView.ViewFierysCoverFlow);
				
				List<String> connectedFierys = FierysViewData.getFierysViewData().getConnectedFierys();
				
				// The combined list is sent only when more than one server is connected. For
				// example, with two connected, both device names are sent.
				if (connectedFierys.size() > 1) {
					ArrayList<String> deviceNames = new ArrayList<String>();
					for (int i = 0; i < connectedFierys.size(); i++) {
						deviceNames.add(FierysViewData.getFierysViewData().getFiery(i).getDeviceName());
					}
					
					FieryAnalytics.getInstance().addMultipleFierys(deviceNames);
				}
				
				// Stored rather than selected now. The next onResume selects this cell and then
				// resets the field.
				mTabletSelectedIndex = FierysViewData.getFierysViewData().getFieryIndex(ip);	//get the Fiery position in the grid
				mLoginDialog.dismiss();
				
				// Start camera if requested
				if (FierysViewData.getFierysViewData().getPhotoFieryIp() != null) {
					startPhotoActivity(PHOTO_CAMERA);
				}

				showWelcomeScreen();
			} else {
				// already connected, just update status
				int position = FierysViewData.getFierysViewData().getConnectedFierys().indexOf(ip);
				refreshFieryDetails(ip, position, true, false);
				if (!mIsPhoneView) {
					setFieryCellJobsButtonState(ip);
				}
			}

		} else {
			int position = FierysViewData.getFierysViewData().getConnectedFierys().indexOf(ip);
			refreshFieryDetails(ip, position, true, false);
			if (!mIsPhoneView) {
				setFieryCellJobsButtonState(ip);
			}
		}

   		return false;
	}
	
    /**
     * If the login fragment handles the failure, the buttons are re-enabled and nothing else
     * happens. Otherwise the entry of an already-connected ip is refreshed, so the failed status
     * shows. Always returns false.
     */
    @Override
    public boolean didReceiveConnectFail(String ip, FieryUIInterface.LoginErrorStatus status) {
		if (mLoginDialog != null && mLoginDialog.isShowing()) {
			LoginFragment loginFragment = (LoginFragment)(getFragmentManager().findFragmentById(R.id.loginFragment));
	       	if (loginFragment.didReceiveConnectFail(ip, status)) {
	       		mLoginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	       		mLoginDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
	       		return false;
	       	}
		}
		
		int position = FierysViewData.getFierysViewData().getConnectedFierys().indexOf(ip);
		if (position != -1) {
			refreshFieryDetails(ip, position, true, false);
		}
       		
   		return false;
    }
	
	BroadcastReceiver mBroadcastReceiver;

	/**
	 * Persists the flag first, then updates the cached copy read by the overlay checks.
	 */
	private void setWhatsNewShown() {
		FierysViewData.getFierysViewData().whatsNewShown();
		mWhatsNewShown = true;
	}
	
	/**
	 * A registered user gets the intro hidden, and the what's-new overlay appears until it is
	 * dismissed. An unregistered user sees the intro, and what's-new is marked as seen, so it will
	 * not appear after signing in.
	 */
	private void showIntroScreen() {
		RelativeLayout introductionLayout = (RelativeLayout)findViewById(R.id.introductionLayout);

        // show Sign In/Up screens if not registered
		if (FierysViewData.getFierysViewData().isRegistered()) {
			introductionLayout.setVisibility(View.GONE);
			
			if (!mWhatsNewShown) {
				((RelativeLayout)findViewById(R.id.whatsNewLayout)).setVisibility(View.VISIBLE);
				if (mAddFieryMenu != null) {
					mAddFieryMenu.setVisible(false);
				}
				setTitle(R.string.app_name);
			}
		} else {
			introductionLayout.setVisibility(View.VISIBLE);
			
			setWhatsNewShown();
		}
	}

    private void showWelcomeScreen() {
    	// wait for What is New to be shown first
    	if (!mWhatsNewShown) {
    		return;
    	}
    	
		RelativeLayout welcomeLayout = (RelativeLayout)findViewById(R.id.welcomeLayout);

        // show Welcome screen if no Fiery is connected
		if (FierysViewData.getFierysViewData().getConnectedFierys().size() > 0) {
			welcomeLayout.setVisibility(View.GONE);
			setTitle(R.string.title_activity_fierys);
			if (mAddFieryMenu != null) {
				mAddFieryMenu.setVisible(true);
			}
		} else {
			welcomeLayout.setVisibility(View.VISIBLE);
			setTitle(R.string.app_name);
			if (mAddFieryMenu != null) {
				mAddFieryMenu.setVisible(false);
			}
		}
    }
	
	/**
	 * Passed as the "type" extra to FieryPhotoActivity.
	 */
	private static final int PHOTO_CAMERA = 0;
	private static final int PHOTO_CAMERA_LAUNCH = 1;
	private static final int PHOTO_HISTORY = 2;
	
	private void startPhotoActivity(int type) {
		Intent photoIntent = new Intent(this, FieryPhotoActivity.class);
		photoIntent.putExtra("ip", FierysViewData.getFierysViewData().getPhotoFieryIp());
		photoIntent.putExtra("type", type);
		
		startActivity(photoIntent);
		// Cleared after launch, so onResume and connect callbacks do not start the photo activity
		// again.
		FierysViewData.getFierysViewData().setPhotoFieryIp(null);
	}
	

	/**
	 * Walks the connected list in order, using each index as the row or cell index. isNewCell is
	 * true, so tablet cells reload their images. On tablets, each server's stored print progress
	 * is also applied.
	 */
	private void refreshFierysDetails() {
		List<String> connectedFierys = FierysViewData.getFierysViewData().getConnectedFierys();
		
		Log.d(LOG_TAG, " getConnectedFierys :: " + connectedFierys.size());
		
		for (int i = 0; i < connectedFierys.size(); i++) {
			String ip = connectedFierys.get(i);
			
			Log.d(LOG_TAG, " getConnectedFierys :: IP :: " + connectedFierys.get(i));
			
			refreshFieryDetails(ip, i, false, true);
			
			if (!mIsPhoneView) {
				Fiery fiery = FierysViewData.getFierysViewData().getFiery(ip);
				if (fiery != null) {
					HashMap<String, String> progress = fiery.getJobPrintProgress();
					if (progress != null) {
						updatePrintProgressView(ip, progress);
					}
				}
			}
		}

		// Notify the Adapter to add cells
		if (mIsPhoneView) {
			((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
		}	
	}
	
	/**
	 * Does nothing if the ip has no server. The phone updates or appends the row map and notifies
	 * the adapter. The tablet reuses or inflates the cell and redraws it.
	 */
	private void refreshFieryDetails(String ip, int cellIndex, boolean notifyNow, boolean isNewCell) {
		Fiery fiery = FierysViewData.getFierysViewData().getFiery(ip);
		if (fiery == null) {
			return;
		}
		
		if (mIsPhoneView) {
			HashMap<String, Object> fieryDetails;
			String status = "";
			
			// Appending assumes cellIndex equals the row count, which holds when rows are filled
			// in connected order.
			if (cellIndex >= mFieryDetailsList.size()) {
				// Add a new one
				fieryDetails = new HashMap<String, Object>();
				fieryDetails.put("isprinting", false);
				mFieryDetailsList.add(fieryDetails);
			} else {
				fieryDetails = mFieryDetailsList.get(cellIndex);
			}
			
			fieryDetails.put("name", fiery.getName());
			fieryDetails.put("devicename", fiery.getDeviceName());
	
			FieryStatus fieryStatus = fiery.getStatus();
			// Defaults to the disconnected icon. It is replaced only in the connected branch.
			String statusImage = String.valueOf(R.drawable.icon_fiery_dc);
			Log.d(LOG_TAG, "FieryIP refreshFieryDetails >>> " +  ip + " >>> FieryStatus >>> " +  fiery.getStatus());
			if (fieryStatus == FieryStatus.CONNECTING) {
				Log.d(LOG_TAG, "FieryIP refreshFieryDetails >>> FieryStatus >>> " +  fieryStatus + " >>>> status >>>> " + status);
				status = FierysViewData.getFierysViewData().getAppContext().getString(R.string.connecting);
			} else if (fieryStatus == FieryStatus.DISCONNECTED) {
				Log.d(LOG_TAG, "FieryIP refreshFieryDetails >>> FieryStatus >>> " +  fieryStatus + " >>>> status >>>> " + status);
				status = FierysViewData.getFierysViewData().getAppContext().getString(R.string.disconnected);
			} else if (fieryStatus == FieryStatus.CONNECTED) {
				boolean printing = fiery.isJobPrinting();
				 
				HashMap<String, String> currentDeviceState = fiery.getCurrentDeviceMessage();
					
				String currentDeviceStatus = currentDeviceState.get("status");
					
				// While printing, an error is shown only if messageid does not contain
				// DISKSPACE_LOW, in any case. For example, a DeviceError with a messageid
				// containing "diskspace_low" still shows Printing. When idle, every DeviceError
				// shows Error.
				if (printing) {
					if (currentDeviceStatus.equals("DeviceError") && !currentDeviceState.get("messageid").matches("(?i:.*DISKSPACE_LOW.*)")) {
						status = FierysViewData.getFierysViewData().getAppContext().getString(R.string.error);
						statusImage = String.valueOf(R.drawable.icon_fiery_error);
					}else{
						status = FierysViewData.getFierysViewData().getAppContext().getString(R.string.printing);
						statusImage = String.valueOf(R.drawable.icon_fiery_printing);
					}
				} else {
					if (currentDeviceStatus.equals("DeviceError")) {
						status = FierysViewData.getFierysViewData().getAppContext().getString(R.string.error);
						statusImage = String.valueOf(R.drawable.icon_fiery_error);
					} else if (currentDeviceStatus.equals("DeviceWarning")) {
						status = FierysViewData.getFierysViewData().getAppContext().getString(R.string.warning);
						statusImage = String.valueOf(R.drawable.icon_fiery_warning);
					}else{
						status = FierysViewData.getFierysViewData().getAppContext().getString(R.string.idle);
						statusImage = String.valueOf(R.drawable.icon_fiery_idle);
					}
				}
				
				Log.d(LOG_TAG, "FieryIP refreshFieryDetails >>> FieryStatus >>> " +  fieryStatus + " >>>> statusMsg >>>> " + status);
				Log.d(LOG_TAG, "FieryIP refreshFieryDetails >>> FieryStatus >>> " +  fieryStatus + " >>>> status >>>> " + status);
				
				// Updated only for connected servers. The other states keep the last stored value.
				fieryDetails.put("isprinting", printing);
	    	}
			
			fieryDetails.put("status", status);	//populate
			fieryDetails.put("statusimage", statusImage);			
	
			// Notify the Adapter to add cells
			((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
		} else {
			View cellView;
			if (cellIndex >= mGridView.size()) {
				// Add a new one
				cellView = getLayoutInflater().inflate(R.layout.grid_fierys_cell, mGridView, false);
				mGridView.addItem(cellView);
				
				// Forces a freshly inflated cell to load its background image below.
				isNewCell = true;
			} else {
				// Reuse an existing
				cellView = mGridView.getItem(cellIndex);
			}

			if (isNewCell) {
				ImageView fieryImage = (ImageView) cellView.findViewById(R.id.fieryImageView);
		        setFieryCellBackgroundBitmap(ip, fieryImage);
			}

			updateFieryCell(cellView, ip);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// While an action mode is open, a tap only closes it.
		if (mActionMode != null) {
			mActionMode.finish();
		} else {
			launchFieryDetialsActivity(position);
		}
	}
	
	/**
	 * Sets the texts, the background and indicator colours, the spinner and the error text of one
	 * grid cell from the server's status.
	 */
	private void updateFieryCell(View cellView, String ip) {
		// Starts as disconnected, so the default colours apply when the status is neither
		// connecting nor connected.
		FieryStatus fieryStatus = FieryStatus.DISCONNECTED;
		Fiery fiery = FierysViewData.getFierysViewData().getFiery(ip);
		if (fiery != null) {
			fieryStatus = fiery.getStatus();
			
			Log.d(LOG_TAG, "FieryIP updateFieryCell >>> " +  ip + " >>> FieryStatus >>> " +  fiery.getStatus());
		}
		
        TextView name = (TextView) cellView.findViewById(R.id.fieryName);
        name.setText(fiery.getName());

        TextView deviceName = (TextView) cellView.findViewById(R.id.deviceName);
        deviceName.setText(fiery.getDeviceName());
        
        TextView statusText = (TextView) cellView.findViewById(R.id.deviceStatus);

        TextView errorText = (TextView) cellView.findViewById(R.id.errorTextView);
        // Hidden on every update. Only the error and warning branches show it again.
        errorText.setVisibility(View.INVISIBLE);
        
        View statusIndicatorView = (View) cellView.findViewById(R.id.fieryStatusIndicatorView);
        
        View fieryBackground = (View) cellView.findViewById(R.id.fieryCellBackgroundView);
        
		ProgressBar connectingProgressBar = (ProgressBar)cellView.findViewById(R.id.fierysConnectingProgressBar);
        
        String status = "";
        // default to disconnected
        int backgroundColor = getResources().getColor(R.color.fieryCellDisconnected);
        int indicatorColor = getResources().getColor(R.color.fieryCellStatusDisconnected);
        
		if (fieryStatus == FieryStatus.CONNECTING) {
			Log.d(LOG_TAG, "updateFieryCell >>> fieryStatus >>> " + fieryStatus);
			
			status = FierysViewData.getFierysViewData().getAppContext().getString(R.string.connecting);
			connectingProgressBar.setVisibility(View.VISIBLE);
		} else if (fieryStatus == FieryStatus.DISCONNECTED) {
			Log.d(LOG_TAG, "updateFieryCell >>> fieryStatus >>> " + fieryStatus);

			status = FierysViewData.getFierysViewData().getAppContext().getString(R.string.disconnected);
			connectingProgressBar.setVisibility(View.INVISIBLE);
		} else if (fieryStatus == FieryStatus.CONNECTED) {
			Log.d(LOG_TAG, "updateFieryCell >>> fieryStatus >>> " + fieryStatus);

			boolean fieryPrinting = fiery.isJobPrinting();
			HashMap<String, String> currentDeviceState = fiery.getCurrentDeviceMessage();
			String currentDeviceStatus = currentDeviceState.get("status");
			
			if (fieryPrinting) {
		        LinearLayout printingAreaLayout = (LinearLayout) cellView.findViewById(R.id.fieryPrintingArea);
		        
		        // Same low-disk-space exception as the phone rows. On error, the progress area is
		        // hidden in favour of the message.
		        if (currentDeviceStatus.equals("DeviceError") && !currentDeviceState.get("messageid").matches("(?i:.*DISKSPACE_LOW.*)")) {
		        	errorText.setVisibility(View.VISIBLE);
		        	printingAreaLayout.setVisibility(View.INVISIBLE);
		        	
					backgroundColor = getResources().getColor(R.color.fieryCellError);
			        indicatorColor = getResources().getColor(R.color.fieryCellStatusError);
			        status = FierysViewData.getFierysViewData().getAppContext().getString(R.string.error);
			        errorText.setText(currentDeviceState.get("message"));
				} else {
					printingAreaLayout.setVisibility(View.VISIBLE);

					backgroundColor = getResources().getColor(R.color.fieryCellPrinting);
			        indicatorColor = getResources().getColor(R.color.fieryCellStatusPrinting);
			        status = FierysViewData.getFierysViewData().getAppContext().getString(R.string.printing);	        
				}
			} else {
				if (currentDeviceStatus.equals("DeviceError")) {
					errorText.setVisibility(View.VISIBLE);
					
					backgroundColor = getResources().getColor(R.color.fieryCellError);
			        indicatorColor = getResources().getColor(R.color.fieryCellStatusError);
			        status = FierysViewData.getFierysViewData().getAppContext().getString(R.string.error);
			        errorText.setText(currentDeviceState.get("message"));
		        } else if (currentDeviceStatus.equals("DeviceWarning")) {
		        	errorText.setVisibility(View.VISIBLE);
		        	
					backgroundColor = getResources().getColor(R.color.fieryCellWarning);
			        indicatorColor = getResources().getColor(R.color.fieryCellStatusWarning);
			        status = FierysViewData.getFierysViewData().getAppContext().getString(R.string.warning);
			        errorText.setText(currentDeviceState.get("message"));
		        }else {
		        	errorText.setVisibility(View.INVISIBLE);
		        	
					backgroundColor = getResources().getColor(R.color.fieryCellIdle);
			        indicatorColor = getResources().getColor(R.color.fieryCellStatusIdle);
			        status = FierysViewData.getFierysViewData().getAppContext().getString(R.string.idle);

		        }
			}

			// The spinner is hidden in every connected state.
			connectingProgressBar.setVisibility(View.INVISIBLE);
		}
		  
		statusText.setTextColor(Color.WHITE);
		fieryBackground.setBackgroundColor(backgroundColor);
		statusIndicatorView.setBackgroundColor(indicatorColor);
		statusText.setText(status);
	}
	
	/**
	 * A null progress hides the progress area. With a title, the job fields are filled. With no
	 * title, the area is hidden and cleared, and the cell is redrawn.
	 */
	private void updatePrintProgressView(String ip, HashMap<String, String> progress) {
		int fieryIndex = FierysViewData.getFierysViewData().getFieryIndex(ip);
		if (fieryIndex == -1) {
			return;
		}
		
		View fieryCellView = mGridView.getItem(fieryIndex);
		
        LinearLayout progressAreaLayout = (LinearLayout)fieryCellView.findViewById(R.id.fieryPrintingArea);
        if (progress == null) {
        	progressAreaLayout.setVisibility(View.INVISIBLE);
        	
        	return;
        }
        
    	TextView jobNameView = (TextView)fieryCellView.findViewById(R.id.fierPrintingJobTitle);
    	TextView usernameView = (TextView)fieryCellView.findViewById(R.id.printingUserName);
    	TextView sheetsView = (TextView)fieryCellView.findViewById(R.id.fieryPrintingPages);
    	TextView copiesView = (TextView)fieryCellView.findViewById(R.id.fieryPrintingCopies);
    	TextView timeView = (TextView)fieryCellView.findViewById(R.id.fieryPrintingEstTime);
    	
        String jobTitle = progress.get("title");
        if (jobTitle != null) {
        	jobNameView.setText(jobTitle);
        	
        	// The cell is redrawn only on the switch from hidden to visible, which moves it to the
        	// printing colours once per job.
        	if (progressAreaLayout.getVisibility() == View.INVISIBLE) {
        		progressAreaLayout.setVisibility(View.VISIBLE);
        		updateFieryCell(fieryCellView, progress.get("ip"));
        	}
        	
        	// Counts and the time estimate are updated only when a current sheet is reported.
        	if (progress.get("current") != null) {
	        	Integer.parseInt(progress.get("progress"));
	        	
	        	int sheets = Integer.parseInt(progress.get("total"));
	        	// The totals must be integer strings, or parseInt throws. For example, current "3"
	        	// and total "10" fill the sheet_x_of_y format.
	        	String sheetsText = String.format(this.getString(R.string.sheet_x_of_y), progress.get("current"), sheets);
	        	sheetsView.setText(sheetsText);
	        	
	        	int copies = Integer.parseInt(progress.get("total copies"));
	        	String copiesText = String.format(this.getString(R.string.copy_x_of_y), progress.get("current copy"), copies);
	        	copiesView.setText(copiesText);
	        	
	        	String estTime = FierysViewData.getFierysViewData().getEstimationTime(progress.get("estimate time"));
	        	timeView.setText(estTime);
        	}
        	
        	Fiery fiery = FierysViewData.getFierysViewData().getFiery(ip);
        	// The user line is left as it was when the printing job has no known user name.
        	String userName = fiery.getJobUsername(fiery.getPrintingJobId());
        	if (userName != null) {
        		String usernameText = String.format(this.getString(R.string.user_s), userName);
        		usernameView.setText(usernameText);
        	}
        } else {
        	progressAreaLayout.setVisibility(View.INVISIBLE);
        	
        	jobNameView.setText("");
        	usernameView.setText("");
        	sheetsView.setText("");
        	copiesView.setText("");
        	timeView.setText("");
        	
        	// Redrawn so the cell leaves the printing colours.
        	updateFieryCell(fieryCellView, progress.get("ip"));
        }        	
	}
	
    private void refreshConsumables() {
    	// -1 means nothing is selected, and the panel is left unchanged.
    	int selectedPosition = mGridView.getSelectedIndex();
		if (selectedPosition >= 0) {
			String ip = FierysViewData.getFierysViewData().getFiery(selectedPosition).getIp();
			
			TonersGridFragment toners = (TonersGridFragment) this.getFragmentManager().findFragmentById(R.id.tonersfragment);
			// Each consumables fragment is refreshed only if it is present in the layout.
			if (toners != null){
				toners.refreshToners(ip);
			}
			TraysFragment trays = (TraysFragment) this.getFragmentManager().findFragmentById(R.id.traysfragment);
			if (trays != null){
				trays.refreshTrays(ip);
			}
		}
    }
    

    private void refreshConsumables(String ip) {
		// Consumables of unselected servers do not touch the panel.
		if (FierysViewData.getFierysViewData().getFieryIndex(ip) == mGridView.getSelectedIndex()) {
			refreshConsumables();
		}
    }

	private void launchFieryDetialsActivity(int position){
			Fiery fiery = FierysViewData.getFierysViewData().getFiery(position);
			
			Log.d(LOG_TAG, "FieryDetails >>> " + fiery.getName() + " >>> IP >>> " + fiery.getIp() + " >>> fieryStatus >>> " + fiery.getStatus());
			
			// A connected server opens its details. A disconnected one is reconnected and its
			// entry redrawn at once. While connecting, the tap does nothing.
			if (fiery.getStatus().equals(FieryStatus.CONNECTED)) {
				Intent fieryIntent = new Intent();
				fieryIntent.setClass(getApplicationContext(), FieryDetailsActivity.class);
				fieryIntent.putExtra("ip", fiery.getIp());
				
				startActivity(fieryIntent);
			} else if (fiery.getStatus().equals(FieryStatus.DISCONNECTED)) {			
				fiery.reConnect();

				refreshFieryDetails(fiery.getIp(), position, true, false);
			}
	}
	
	private void setFieryCellJobsButtonState() {
		// Re-evaluates every cell, so a change of selection hides the old cell's Jobs button.
		for (String ip : FierysViewData.getFierysViewData().getConnectedFierys()) {
			setFieryCellJobsButtonState(ip);
		}
	}

	/* If fiery cell is in tablet mode and is selected, 
	 * Jobs button will be shown when is connected and disappear when disconnected
	 **/
	private void setFieryCellJobsButtonState(String ip) {
		Fiery fiery = FierysViewData.getFierysViewData().getFiery(ip);
		if (fiery == null) {
			return;
		}
		
		FieryStatus fieryStatus = fiery.getStatus();
		
		int fieryIndex = FierysViewData.getFierysViewData().getFieryIndex(ip);
		View fieryCellView = mGridView.getItem(fieryIndex);
        RelativeLayout jobsButtonLayout = (RelativeLayout)fieryCellView.findViewById(R.id.jobsButtonLayout);
        // Visible only on the selected cell, and only while that server is connected.
        if (fieryIndex == mGridView.getSelectedIndex() &&
        		fieryStatus.equals(FieryStatus.CONNECTED)) {
        	jobsButtonLayout.setVisibility(View.VISIBLE);
		} else {
			jobsButtonLayout.setVisibility(View.INVISIBLE);
		}
	}
	
    private void setFieryCellBackgroundBitmap(String ip, ImageView fieryImage) {
		// Each dimension is divided by the factor returned for a 300x300 target. For example, a
		// factor of 4 turns 1200x900 into 300x225.
		String filePath = FierysViewData.getFierysViewData().getFieryImagePath(ip, true);
		File file = new File(filePath);
    	if (file.exists()) {
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(filePath);
				if (bitmap != null) {
					// Scale bitmap if needed to reduce memory use
					float scale = FierysViewData.getImageScaleFactor(bitmap.getWidth(), 
							 bitmap.getHeight(), 300, 300);
					fieryImage.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()/scale), (int)(bitmap.getHeight()/scale), false));
				}
			}
			catch(OutOfMemoryError e) {
				// Decoding a large image can run out of memory. In that case the image view is
				// cleared instead.
				fieryImage.setImageURI(null);
			}
		} else {
			// Servers without a saved photo get the placeholder image.
			fieryImage.setImageResource(R.drawable.icon_placeholder_image);
		}
    }

	@Override
	public void onGridItemClicked(int position, boolean wasSelected) {
		if (mActionMode != null) {
			mActionMode.finish();
		}
		
		if (!wasSelected) {
			launchFieryDetialsActivity(position);
		}
		else {
			refreshConsumables();
			setFieryCellJobsButtonState();
		}
	}

	@Override
	public void onGridItemLongClicked(int position, boolean wasSelected) {
		// A long press always starts the action mode. The panel is refreshed only when the flag is
		// true.
		mActionMode = this.startActionMode(mActionModeCallback);

		if (wasSelected) {
			refreshConsumables();
			setFieryCellJobsButtonState();
		}
	}
	
	@Override
	public boolean didReceiveConsumables(String ip) {
		// Consumables are shown only in the tablet panel, so phones ignore this callback.
		if (!mIsPhoneView) {
			refreshConsumables(ip);
		}
		
		return false;
	}

	@Override
	public boolean wifiDown() {
		// Losing wifi closes any login in progress. Always returns false.
		if (mLoginDialog != null && mLoginDialog.isShowing()) {
   			((LoginFragment)(getFragmentManager().findFragmentById(R.id.loginFragment))).close();

   			mLoginDialog.dismiss();
   		}
		
		return false;
	}

	@Override
	public void fieryDown() {
		// Same handling as wifiDown: an open login dialog is closed along with its fragment.
		if (mLoginDialog != null && mLoginDialog.isShowing()) {
   			((LoginFragment)(getFragmentManager().findFragmentById(R.id.loginFragment))).close();

   			mLoginDialog.dismiss();
   		}
	}

}
