/*
 * Dialog at the bottom of the screen that holds a stopwatch component. While the stopwatch runs,
 * the dialog cannot be closed: back and outside touches are disabled, and the close button shows a
 * toast instead of closing it. When the stopwatch stops, closing works again. The component's
 * listener keeps a field and the dialog's own cancelable state in step.
 */
package pl.Bo5.fragment;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.Toast;

import pl.Bo5.R;
import pl.Bo5.library.StoperListener;

@SuppressLint("ValidFragment")
public class Stoper extends DialogFragment{

	/**
	 * Mirrors the dialog's cancelable state for the close button. setCancelable only governs the
	 * back key and outside touches, not a custom button.
	 */
	private Boolean cancelable = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
        
       Window window = getDialog().getWindow();
		window.setGravity(Gravity.BOTTOM);
		
		WindowManager.LayoutParams params = window.getAttributes();
		// Only the width is fixed, at 400 pixels; the height keeps the window's existing value.
		params.width = 400;
		window.setAttributes(params);
        
        View v = inflater.inflate(R.layout.fragment_stoper, container, false);
            
        GridLayout root = (GridLayout) v.findViewById(R.id.fragmentCCRoot);
        
        // The stopwatch is built in code and inserted at index 0 of the grid, so it sits before
        // the children defined in the layout.
        pl.Bo5.component.Stoper stoer = new pl.Bo5.component.Stoper(inflater.getContext());
        stoer.setGravity(Gravity.CENTER);
        stoer.setListener(new StoperListener() {

            @Override
            public void onChange(boolean run)
            {
            	// A running stopwatch locks the dialog; stopping it unlocks it. Both the field and
            	// the dialog are updated so that every way of closing agrees.
            	if ( run ) {
            		cancelable = false;
            		Stoper.this.setCancelable(false);
            	} else {
            		cancelable = true;
            		Stoper.this.setCancelable(true);
            	}               
            }

          }); 
        
        stoer.setPadding(50, 0, 50, 40);
        
        root.addView(stoer, 0);

        GridLayout close = (GridLayout) v.findViewById(R.id.fragmentStoperClose);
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
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
}
