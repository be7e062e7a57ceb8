/*
 * Dialog that loads a given address in an embedded web view. The address and width travel in the
 * fragment arguments and are read back in onCreate. A width of MATCH_PARENT selects a full-screen
 * theme and layout, keeps the screen on, asks to dismiss the keyguard, and turns off closing by
 * back or outside touch. Any other width gives a bottom-aligned dialog without a title. A progress
 * dialog covers the load until a page finishes or the view is destroyed.
 */
package pl.Bo5.fragment;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.Toast;

import pl.Bo5.R;

@SuppressLint("ValidFragment")
public class WebView extends DialogFragment{

	/**
	 * Default width in pixels, used when the arguments hold no width.
	 */
	private int width = 700;
	private String address = "";
	ProgressDialog progressDialog;
	
	private Boolean cancelable=true;
	
	public WebView(){
	}
	
	// The address and width go in the arguments, which a dialog built again by the framework keeps.
	public WebView(String address){
		setArguments(new Bundle());
		getArguments().putString("address", address);
	}
		
	public WebView(String address, int width){
		this(address);
		getArguments().putInt("width", width);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		address = getArguments().getString("address");
		// Passing the current field as the default keeps 700 when only an address was given.
		width = getArguments().getInt("width", width);
		setHasOptionsMenu(true);
		// setStyle must be called before the dialog is created, so the theme is chosen here and
		// not in onCreateView.
		if (width == ViewGroup.LayoutParams.MATCH_PARENT)
			setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		else
			setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// Full-screen mode dims the system bars, keeps the screen on, and clears the window
		// background to transparent.
		if (width == ViewGroup.LayoutParams.MATCH_PARENT){
			getDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		}else
			getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
		
		Window window = getDialog().getWindow();
		window.setGravity(Gravity.BOTTOM);
		
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = width;
		window.setAttributes(params);

		View v;
		if (width == ViewGroup.LayoutParams.MATCH_PARENT){
			v = inflater.inflate(R.layout.fragment_webview_fullscreen, container, false);
			// In full screen, back and outside touches no longer close the dialog, but the close
			// button still does while the cancelable field is true.
			this.setCancelable(false);
		}else
			v = inflater.inflate(R.layout.fragment_webview, container, false);
					
		progressDialog = new ProgressDialog(inflater.getContext());	
		progressDialog.setMessage(getResources().getString(R.string.downloading_data));
		
		View root = v.findViewById(R.id.fragmentWebviewRoot);
		// The progress dialog is shown before loading starts. It is closed in onPageFinished or in
		// onDestroyView, whichever comes first.
		progressDialog.show();
       
		android.webkit.WebView webView = (android.webkit.WebView) root.findViewById(R.id.webView2);
	    webView.setWebViewClient(new WebViewClient() {
	    	
	    	// Loading each link in the same view and returning true keeps navigation inside this
	    	// dialog instead of handing it to another app.
	    	public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url){
	    		view.loadUrl(url); 
	    		return true;
	    	}
	    	
	    	public void onPageFinished(android.webkit.WebView view, String url) {
	    		 // onPageFinished can fire more than once, for example after redirects or followed
	    		 // links, so the dialog is dismissed only while it is showing.
	    		 if (progressDialog.isShowing())
	                 progressDialog.dismiss();
	    	}
	    });

	    webView.setInitialScale(100);
	    webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setBackgroundColor(0);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setTextZoom(100);
		// With LOAD_NO_CACHE, each opening fetches the page from the network again.
		webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true); 
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		        
		webView.loadUrl(address);
		
		View close = v.findViewById(R.id.fragmentWebViewClose);
        close.setOnClickListener(
        		new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if ( cancelable ) {
				        	dismiss();
						} else {
							Toast.makeText(getActivity(), R.string.stopStoperToClose, Toast.LENGTH_LONG).show();
						}
					}
        		});	        
        
        return v;
	}
	
	@Override
	public void onDestroyView() {
		// This closes the progress dialog when the view goes away before any page finished
		// loading, for example when the user closes it early.
		progressDialog.dismiss();
		super.onDestroyView();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
}
