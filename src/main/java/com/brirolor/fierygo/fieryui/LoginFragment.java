/*
 * Runs a login form that collects a server address, a user name and a password, optionally
 * remembers the credentials, and starts a connection through the shared FierysViewData. When the
 * view is built, it restores the saved credentials from a private app file. On the add button it
 * validates the input and rewrites that file. It then either routes a known address to the
 * callbacks or resolves the host on a background task before requesting the connection. The
 * pending address is kept in m_ip, and the success and fail callbacks act only when their address
 * equals it; they hide the progress indicator and then reset the form or show an alert for the
 * error status.
 */
package com.brirolor.fierygo.fieryui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.analytics.FieryAnalytics;
import com.brirolor.fierygo.fiery.Fiery;
import com.brirolor.fierygo.fiery.FieryUIInterface;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.HashMap;

public class LoginFragment extends Fragment implements View.OnClickListener {
    /**
     * Address of the connection request in progress, or null when none is pending. Both callbacks
     * compare against it, so results for any other address are ignored; close() resets it, while a
     * failure leaves it set until the next attempt overwrites it.
     */
    private String m_ip = null;
    /**
     * Private app file holding a serialized HashMap with the user name and a Base64 copy of the
     * password; it is read in onCreateView and rewritten on each add attempt that passes
     * validation.
     */
    private final static String LOGIN_FILE = "LoginCredentials";
    private final static String LOGIN_USERNAME = "UserName";
    private final static String LOGIN_PASSWORD = "Password";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Needed for the unchecked cast of the deserialized object to HashMap<String, String>.
     */
    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.login_fragment, container, false);
        Button addFieryBtn = (Button) view.findViewById(R.id.addFieryBtn);
        if (addFieryBtn != null) {
            addFieryBtn.setOnClickListener(this);
        }

        // Stays checked when no saved credentials file can be read.
        boolean isCheckboxChecked = true;
        HashMap<String, String> loginCredentials = null;
        ObjectInputStream inputStream = null;
        FileInputStream fis = null;
        try {
            // Any exception on this path, such as the file not existing before the first save,
            // skips the restore and leaves the checkbox checked.
            fis = getActivity().openFileInput(LOGIN_FILE);
            inputStream = new ObjectInputStream(fis);
            loginCredentials = (HashMap<String, String>)inputStream.readObject();
            inputStream.close();

            // onAddFiery writes an empty map when the box was unchecked, so an empty map unchecks
            // it here and the user's choice carries over to the next launch.
            if ((loginCredentials != null) && (loginCredentials.size() > 0)) {
                EditText editText = (EditText)view.findViewById(R.id.fieryuserName);
                String savedUserName = loginCredentials.get(LOGIN_USERNAME);
                editText.setText(savedUserName);

                byte[] passwordBytes =  loginCredentials.get(LOGIN_PASSWORD).getBytes();
                // Reverses the Base64.encodeToString done in onAddFiery; both sides use the
                // platform default charset for the string-to-bytes step.
                String savedPassword = new String(Base64.decode(passwordBytes, Base64.DEFAULT));
                editText = (EditText)view.findViewById(R.id.fierypassword);
                editText.setText(savedPassword);
            } else {
                isCheckboxChecked = false;
            }

        } catch (Exception e) {
            // Nothing we can do, just won't display any prior saved file value.
        }

        // check the check box (or not)
        ((CheckBox)view.findViewById(R.id.loginCheckbox)).setChecked(isCheckboxChecked);

        // Hide the "connecting" progress indicator.
        view.findViewById(R.id.connectingProgressBar).setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onClick(View v) {
        onAddFiery(v);
    }

    public boolean onAddFiery(View view) {
        boolean ret = false;

        // The clicked button passed in is replaced by the fragment's root view so the form fields
        // can be found; if the fragment has no view, nothing happens and false is returned.
        view = getView();
        if (view != null) {
            final EditText editText = (EditText)view.findViewById(R.id.fieryIP);
            String ip = editText.getText().toString();
            // Only blank fields are rejected, the address first and then the user name; an empty
            // password is accepted.
            if (ip.isEmpty()) {
                ShowErrorAlert(getString(R.string.invalid_ip));
            } else {
                EditText userNameEditText = (EditText) view.findViewById(R.id.fieryuserName);
                if (userNameEditText.getText().toString().isEmpty()) {
                    ShowErrorAlert(getString(R.string.invalid_username_or_password));
                } else {
                    // Save the user name password if the logon checkbox is selected
                    try {
                        // Runs before any connecting: a checked box stores the name and the Base64
                        // password, and an unchecked box stores an empty map, which drops
                        // credentials saved earlier. Write errors are swallowed and the connection
                        // attempt goes ahead.
                        FileOutputStream fos = getActivity().openFileOutput(LOGIN_FILE, Context.MODE_PRIVATE);
                        ObjectOutputStream oos   =   new   ObjectOutputStream(fos);
                        HashMap<String, String> hashMapToSave = new HashMap<String, String>();
                        if (((CheckBox) view.findViewById(R.id.loginCheckbox)).isChecked()) {
                            EditText passwordEditText = (EditText) view.findViewById(R.id.fierypassword);
                            hashMapToSave.put(LOGIN_USERNAME, userNameEditText.getText().toString());
                            hashMapToSave.put(LOGIN_PASSWORD, Base64.encodeToString(passwordEditText.getText().toString().getBytes(), Base64.DEFAULT));
                        }
                        oos.writeObject(hashMapToSave);
                        oos.flush();
                        oos.close();
                        fos.close();
                    } catch(Exception e) {}

                    // A non-null result means FierysViewData already knows this address. If
                    // getFieryIndex still gives -1, the address is held pending and the result is
                    // left to the callbacks; otherwise the already-connected failure goes straight
                    // to didReceiveConnectFail, which needs m_ip set first to pass its address
                    // check.
                    if ((FierysViewData.getFierysViewData().getFiery(ip)) != null)
                    {
                        int index = FierysViewData.getFierysViewData().getFieryIndex(ip);
                        if (index == -1)
                        {
                            // Save the ip address off until the connection result is returned.
                            m_ip = ip;

                            // Show the 'connecting' progress indicator
                            showConnectingProgress(true);

                            // handle in didreceiveconnectionfail
                            ret = true;
                        }
                        else
                        {
                            // emit interface method here.
                            m_ip = ip;
                            didReceiveConnectFail(ip, FieryUIInterface.LoginErrorStatus.LOGIN_ALREADY_CONNECTED);
                        }
                    }
                    else
                    {
                        // Start an asynchronous task to get the ip address that the user
                        // entered, either as numbers, or a name.
                        new InetAddressTask().execute(ip);

                        // Show the connecting progress indicator.
                        showConnectingProgress(true);

                        // Report success only on the callback
                        // which can be reported as an error eventually.
                        ret = true;
                    }
                }
            }
        }

        // True means the outcome arrives later through a callback; false covers the validation
        // errors, the missing view and the already-connected path.
        return ret;
    }

    /**
     * Resets the form after a successful connection; it needs the fragment's view to exist. The
     * address is always cleared, but the credentials only when the remember box is unchecked, so
     * remembered values stay for the next login.
     */
    public void close() {
        // Hide the 'connecting" progress indicator.
        showConnectingProgress(false);

        EditText editText = (EditText)this.getView().findViewById(R.id.fieryIP);
        editText.setText("");

        // clear the user name and password if the defaults aren't set.
        if (!((CheckBox)this.getView().findViewById(R.id.loginCheckbox)).isChecked())
        {
            ((EditText) this.getView().findViewById(R.id.fieryuserName)).setText("");
            ((EditText) this.getView().findViewById(R.id.fierypassword)).setText("");
        }
        // Puts the cursor back in the emptied address field, ready for the next server.
        editText.requestFocus();

        // Reset the ip processing flag.
        m_ip = null;
    }

    /**
     * Posts to the UI thread so the callbacks can call it from another thread; the title is always
     * the connection-failed string.
     */
    private void ShowErrorAlert(final String message) {
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(R.string.connection_failed);
                alertDialog.setMessage(message)
                        .setPositiveButton(android.R.string.ok, null);
                AlertDialog alert = alertDialog.create();
                alert.show();
            }
        });
    }

    /**
     * Used for the two next-fiery statuses; the positive button opens the info screen through
     * FierysViewData.launchFieryAPIInfo and the negative one just dismisses.
     */
    private void ShowFieryAPIErrorAlert() {
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(R.string.connection_failed);
                alertDialog.setMessage(R.string.install_fiery_api)
                        .setPositiveButton(R.string.fiery_api_more_info, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                FierysViewData.launchFieryAPIInfo(getActivity());
                            }
                        })
                        // Create the negative button.
                        .setNegativeButton(R.string.cancel, null);
                AlertDialog alert = alertDialog.create();
                alert.show();
            }
        });
    }

    /**
     * Returns true only when ip equals the pending m_ip, after resetting the form and making this
     * address the photo album target; a null m_ip or another address returns false and changes
     * nothing.
     */
    public boolean didReceiveConnectSuccess(String ip) {
        boolean ret = false;
        if (m_ip != null) {
            if (m_ip.equals(ip)) {
                close();
                // Update the photo album ip address.
                FierysViewData.getFierysViewData().setPhotoFieryIp(ip);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Uses the same address check as the success callback. True means the event was handled, even
     * for statuses that fall to default and show nothing. Only LOGIN_FAIL is also sent to
     * analytics, with the typed user name.
     */
    public boolean didReceiveConnectFail(String ip, FieryUIInterface.LoginErrorStatus errorStatus) {
        boolean ret = false;
        if (m_ip != null) {
            if (m_ip.equals(ip)) {
                // Hide the 'connecting' progress indicator.
                showConnectingProgress(false);

                switch (errorStatus) {
                    case LOGIN_FAIL:
                    {
                        ShowErrorAlert(getString(R.string.invalid_username_or_password));

                        // Log it to analytics.
                        EditText userNameEditText = (EditText) getView().findViewById(R.id.fieryuserName);
                        FieryAnalytics.getInstance().addFieryFailed(userNameEditText.getText().toString(), errorStatus);
                    }
                    break;
                    case LOGIN_ALREADY_CONNECTED:
                    {
                        // The server is looked up again, and if it has left the list by now, no
                        // alert is shown.
                        Fiery fiery = FierysViewData.getFierysViewData().getFiery(ip);
                        if (fiery != null)
                        {
                            String name = fiery.getName();
                            // Inserts the server's name into the already-connected message via
                            // String.format.
                            ShowErrorAlert(String.format(
                                    getString(R.string.fiery_already_connected), name));
                        }
                    }
                    break;
                    case LOGIN_INVALID_IP:
                    {
                        ShowErrorAlert(getString(R.string.invalid_ip));
                    }
                    break;
                    case LOGIN_INVALID_NEXT_FIERY:
                    case LOGIN_NO_NEXT_FIERY:
                    {
                        ShowFieryAPIErrorAlert();
                    }
                    break;
                    case FIERY_NOT_SUPPORTED:
                    {
                        ShowErrorAlert(getString(R.string.server_not_supported));
                    }
                    break;
                    default:
                    break;
                }
                // return true to the UI have processed event error
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Turns a host name or a numeric address into a textual IP off the UI thread and hands it to
     * onPostExecute, which then asks FierysViewData to connect.
     */
    private class InetAddressTask extends AsyncTask<String, Void, String> {

        private String getIp(String host) {
            String ip;
            try {
                ip = InetAddress.getByName(host).getHostAddress();
            } catch (Exception ex) {
                ex.printStackTrace();
                ip = null;
            }
            return ip;
        }

        @Override
        protected String doInBackground(String ... hosts) {
            String ip;

            // Only the first argument is used. On a failed lookup the user's own text is kept, so
            // the trailing-dot check or the connection attempt still handles it.
            ip = getIp(hosts[0]);
            if (ip == null) {
                ip = hosts[0];
            }
            return ip;
        }

        @Override
        protected void onPostExecute(String ip) {
            // The user left the screen while the name was resolving: its view is gone, and
            // nothing is added.
            if (getView() == null) {
                return;
            }

            // Save the ip address off until the connection result is returned.
            m_ip = ip;

            // An unresolved entry like "10.0.0." comes back unchanged and is reported as
            // LOGIN_INVALID_IP through FierysViewData.didReceiveConnectFail instead of being
            // connected.
            if (ip.endsWith(".")) {
                FierysViewData.getFierysViewData().didReceiveConnectFail(ip, FieryUIInterface.LoginErrorStatus.LOGIN_INVALID_IP);
            } else {
                // Get the username and password.
                String username = ((EditText)getView().findViewById(R.id.fieryuserName)).getText().toString();
                String password = ((EditText)getView().findViewById(R.id.fierypassword)).getText().toString();

                // Initiate the connection request.
                FierysViewData.getFierysViewData().connectToFiery(ip, username, password);
            }
        }
    }

    /**
     * While show is true, the indicator is visible and every input is disabled so the request
     * can't be altered; false reverses both. The runnable reads getView() when it runs, so the
     * view must still exist then.
     */
    private void showConnectingProgress(final boolean show) {
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // See if the 'connecting' progress indicator is to be shown.
                getView().findViewById(R.id.connectingProgressBar).setVisibility(show ? View.VISIBLE : View.INVISIBLE);

                // Disable the UI elements that should not change while a connection request is in progress.
                getView().findViewById(R.id.fieryIP).setEnabled(!show);
                getView().findViewById(R.id.fieryuserName).setEnabled(!show);
                getView().findViewById(R.id.fierypassword).setEnabled(!show);
                getView().findViewById(R.id.loginCheckbox).setEnabled(!show);

                // The add button is not present in every layout.
                if (getView().findViewById(R.id.addFieryBtn) != null) {
                    getView().findViewById(R.id.addFieryBtn).setEnabled(!show);
                }
            }
        });
    }
}
