/*
 * Dialog opened from the Main activity that offers two presenter options. The first launches an
 * external app by its package name, or offers to open its store page when the app cannot be
 * launched. The second fetches from another device at a typed address through PresenterReciver. On
 * success, Main records that address and starts Result with it. The dialog also shows this
 * device's IP address and pre-fills the target field.
 */
package pl.Bo5.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import pl.Bo5.R;
import pl.Bo5.activity.Main;
import pl.Bo5.activity.Result;
import pl.Bo5.communication.Utils;
import pl.Bo5.data.OnSyncCompletedWithResult;
import pl.Bo5.data.PresenterReciver;

@SuppressLint("ValidFragment")
public class PresenterOption extends DialogFragment{
	private Main main;
	private String ip;
	
	public PresenterOption(){
	}
	
	public PresenterOption(Main m){
		super();
		this.main = m;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the host, also for a dialog the framework builds again
		main = (Main) getActivity();
		setHasOptionsMenu(true);
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // requestFeature must come before the dialog's window gets its content, which happens
        // after onCreateView returns.
        getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
        
        View v = inflater.inflate(R.layout.fragment_presenter_option, container, false);
        
        ip = Utils.getIPAddress(true);
        TextView iptv = (TextView)v.findViewById(R.id.presenter_option_ip);
        iptv.setText(ip);
        
        final TextView po3 = (TextView)v.findViewById(R.id.presenter_option3_ip);
        if(main.lastConnectedPresenter != null)
        	po3.setText(main.lastConnectedPresenter);
        else
        	po3.setText(ip.substring(0, ip.lastIndexOf(".")+1));
        
        LinearLayout presenter1 = (LinearLayout) v.findViewById(R.id.action_presenter1);
        presenter1.setOnClickListener(
        		new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// getLaunchIntentForPackage returns null when the package is not installed
						// or has no launchable activity, which selects the install prompt below.
						Intent intent = main.getPackageManager().getLaunchIntentForPackage("in.bo5.cast");
						if ( intent != null ) {
							// FLAG_ACTIVITY_NEW_TASK starts the app in its own task instead of on
							// top of this one.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
				        	dismiss();
						}
						else {
							new AlertDialog.Builder(main)
			                .setMessage(R.string.want_install_bo5_cast)
			                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) { 
			                    	Intent intent = new Intent(Intent.ACTION_VIEW);
			                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                        // The market URI opens the store page. This dialog is not
			                        // dismissed, so it is still there when the user returns.
			                        intent.setData(Uri.parse("market://details?id=in.bo5.cast"));
			                        startActivity(intent);
			 
			                    }
			                })
			                .setNegativeButton(R.string.no, null)
			                .show();

						}
						
					}
        
        		});	
        
        final LinearLayout presenter3 = (LinearLayout) v.findViewById(R.id.action_presenter3);
        presenter3.setOnClickListener(
        		new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping does nothing when the trimmed address equals this device's own
						// address.
						if (po3.getText().toString().trim().compareTo(ip) != 0) { 
							PresenterReciver reciver = new PresenterReciver(
									new OnSyncCompletedWithResult() {
										@Override
										public void OnSyncCompletedWithResult(JSONObject result){
											// The address is stored only after a successful fetch,
											// so the next opening of this dialog pre-fills only an
											// address that worked.
											main.lastConnectedPresenter = po3.getText().toString().trim();
											
											Intent intent = new Intent(main, Result.class);
										
											intent.putExtra("getFromUrl", po3.getText().toString().trim());
											
											// Result is started from Main with request code 1, so
											// its result goes to Main and not to this dialog,
											// which is dismissed right after.
											main.startActivityForResult(intent, 1);
											dismiss();
								    	}
								    }, new pl.Bo5.data.OnSyncError(){ 
								    	@Override
								    	public void OnSyncError(int result){
								    		// On failure an alert is shown and this dialog stays
								    		// open, so the address can be corrected and tried
								    		// again.
								    		new AlertDialog.Builder(main)
								    				.setMessage(R.string.connection_error)
								    				.show();
								    	}
							    });
							reciver.execute(po3.getText().toString().trim(),"1");				
						}
					}
        
        		});	        
        return v;
	}
}
