/*
 * List adapter that lets SimpleAdapter bind each row's fields, then restyles the row from the live
 * state of the Fiery at the same position in getConnectedFierys(). It tints the row by connection
 * status, printing flag and device message, and shows a progress bar while connecting. It fills
 * the background with a centred strip cropped from the Fiery's stored image, or with a placeholder
 * when none can be read. The screen width in dp is measured once in the constructor and used as
 * the strip width.
 */
package com.brirolor.fierygo.fieryui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.fiery.Fiery;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FierysStatusAdapter extends SimpleAdapter {
	public static final String LIST_KEY_FIERY_NAME = "name";
	public static final String LIST_KEY_FIERY_DEVICENAME = "devicename";
	public static final String LIST_KEY_FIERY_STATUS = "status";
	public static final String LIST_KEY_FIERY_STATUS_IMAGE = "statusimage";
	public static final String LIST_KEY_FIERY_IMAGE = "fieryImage";
	/**
	 * Keys of the row maps; LIST_KEY_FIERY_IS_PRINTING must map to a Boolean, since getView casts
	 * and unboxes it.
	 */
	public static final String LIST_KEY_FIERY_IS_PRINTING = "isprinting";
	private int mScreenWidth = 0;

	public FierysStatusAdapter(Activity activity, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(activity, data, resource, from, to);
		// Measured only here, so the crop width stays as it was when the adapter was built.
		Rect visibleArea = new Rect();
		activity.getWindowManager().getDefaultDisplay().getRectSize(visibleArea);
		mScreenWidth = FierysViewData.getFierysViewData().convertPixelToDp(visibleArea.width());
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// The data list must hold HashMaps; the cast fails on other Map types.
		HashMap<String, Object> rowData = (HashMap<String, Object>) getItem(position);
		ArrayList<String>  connectedFierys = FierysViewData.getFierysViewData().getConnectedFierys();
		// Rows past the end of the connected list keep SimpleAdapter's default look.
		if (position < connectedFierys.size()) {
			Fiery fiery = FierysViewData.getFierysViewData().getFiery(connectedFierys.get(position));
			View backgroundView = view.findViewById(R.id.fieryStatusView);
			Fiery.FieryStatus status = fiery.getStatus(fiery.getIp());
			ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.fierysConnectingProgressBar);
			ImageView statusImageView = (ImageView) view.findViewById(R.id.fieryStatusImage);
			if (status == Fiery.FieryStatus.CONNECTED) {
				progressBar.setVisibility(View.INVISIBLE);
				statusImageView.setVisibility(View.VISIBLE);
				HashMap<String, String> statusHm = fiery.getCurrentDeviceMessage(fiery.getIp());
				String sts = statusHm.get("status");

				// While printing, a low-disk-space error, matched case-insensitively anywhere in
				// the message id, gets the same (0,100,20) tint as normal printing; any other
				// error gets (200,0,0).
				if ((Boolean)rowData.get(FierysStatusAdapter.LIST_KEY_FIERY_IS_PRINTING)) {
					if (sts.equals("DeviceError")) {
						String messageID = statusHm.get("messageid");
						if (messageID.matches("(?i:.*DISKSPACE_LOW.*)")) {// Check if the error is DiskSpace_Low
							backgroundView.setBackgroundColor(Color.argb(123, 0, 100, 20));// Job Card Printing Background icon color
						}
						else {
							backgroundView.setBackgroundColor(Color.argb(123, 200, 0, 0));
						}
					}
					else {
						backgroundView.setBackgroundColor(Color.argb(123, 0, 100, 20));
					}
				}
				else {
					// Idle rows get (200,0,0) on error, (145,90,0) on warning and black otherwise,
					// all at alpha 123.
					if (sts.equals("DeviceError")) {
						backgroundView.setBackgroundColor(Color.argb(123, 200, 0, 0));// Fiery List Background icon color
					}
					else if (sts.equals("DeviceWarning")) {
						backgroundView.setBackgroundColor(Color.argb(123, 145, 90, 0));// Fiery List Background icon color
					}
					else {
						backgroundView.setBackgroundColor(Color.argb(123, 0, 0, 0));// Fiery List Background icon color
					}
				}
			}
			else if (status == Fiery.FieryStatus.CONNECTING) {
				progressBar.setVisibility(View.VISIBLE);
				statusImageView.setVisibility(View.INVISIBLE);
				backgroundView.setBackgroundColor(Color.argb(165, 0, 0, 0));
			}
			else if (status == Fiery.FieryStatus.DISCONNECTED) {
				progressBar.setVisibility(View.INVISIBLE);
				statusImageView.setVisibility(View.VISIBLE);
				backgroundView.setBackgroundColor(Color.argb(165, 0, 0, 0));
			}


			ImageView backgroundImageView = (ImageView) view.findViewById(R.id.bgFieryImage);
			String imagePath = FierysViewData.getFierysViewData().getFieryImagePath(fiery.getIp(), false);
			File file = new File(imagePath);
			Bitmap image = null;

			// A missing file leaves image null and falls through to the placeholder, as does a
			// file the decoder cannot read.
			if (file.exists()) {
				image = BitmapFactory.decodeFile(imagePath);
			}
			if (image != null) {
				// Centre crop to the screen width and 90 pixels high, shrunk to the image where
				// the image is smaller; for example, a 1000x600 image with mScreenWidth 400 gives
				// x = 500 - 200 = 300 and y = 300 - 45 = 255, a 400x90 strip.
				int width = mScreenWidth;
				int height = 90;
				int x, y;
				if (mScreenWidth > image.getWidth()){
					x = 0;
					width = image.getWidth();
				}
				else {
					x = image.getWidth()/2 - width/2;
				}
				if (90 > image.getHeight()){
					y = 0;
					height = image.getHeight();
				}
				else {
					y = image.getHeight()/2- height/2;//90 is the height of the crop image
				}

				image = Bitmap.createBitmap(image, x, y, width, height);
				backgroundImageView.setImageBitmap(image);
			}
			else {
				backgroundImageView.setImageResource(R.drawable.icon_placeholder_image);
			}
		}
		return view;
	}
}
