/*
 * Shows an about dialog with the app version and four actions: wiping the local database and
 * downloaded ad pictures, starting an app update, sending logs, and closing. Everything is wired
 * in onCreateView, and each button handler runs later on a click using the activity field, which
 * onCreate sets to the current host. The wipe and log buttons are hidden unless the host is Main,
 * because the wipe path casts the host to Main and works on its db. Update and log sending run as
 * tasks that report back through OnSyncCompleted and OnSyncError callbacks, and the dialog shows
 * the outcome to the user.
 */
package pl.Bo5.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.activity.Main;
import pl.Bo5.communication.AutoUpdate;
import pl.Bo5.data.OnSyncCompleted;
import pl.Bo5.data.OnSyncError;
import pl.Bo5.data.SendLog;
import pl.Bo5.data.SyncUp;

/**
 * Suppresses the lint check against non-default fragment constructors. The activity used by every
 * listener below is the host, taken again in onCreate for a dialog the framework builds again.
 */
@SuppressLint("ValidFragment")
public class AboutApp extends DialogFragment {
    /**
     * Null after the no-argument constructor until onCreate fills it; onCreateView runs after
     * onCreate, so the listeners it builds see the host.
     */
    private Activity activity;

    public AboutApp() {
    }

    public AboutApp(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        setHasOptionsMenu(true);
        // setStyle has to come before the dialog is built, which happens after onCreate, so the
        // Holo light dialog theme takes effect here.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before the dialog's content is set, which is why
        // it comes first, ahead of inflating the layout.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.CENTER);
        // Window size values are in pixels, 100 by 100 here, and are applied before the layout is
        // inflated.
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.height = 100;
        layoutParams.width = 100;
        window.setAttributes(layoutParams);
        View v = inflater.inflate(R.layout.fragment_aboutapp, container, false);
        final ImageView imageView = v.findViewById(R.id.reklamaLewa);
        // The ad image pulses while the dialog is open; the animation is loaded with the host as
        // context.
        Animation pulse = AnimationUtils.loadAnimation(activity, R.anim.pulse);
        imageView.startAnimation(pulse);
        TextView appVersion = v.findViewById(R.id.appVersion);
        appVersion.setText(B5Application.version);

        Button clearDbBtn = v.findViewById(R.id.clearDbBtn);
        clearDbBtn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_delete, 0, 0, 0);
        clearDbBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing takes one confirmation, or two when SyncUp.isDataToSync reports data
                // not yet sent; choosing no in either dialog leaves everything untouched.
                new AlertDialog.Builder(activity)
                        .setMessage("Czy na pewno chcesz wyczyścić bazę danych?")
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This cast is reached only from a Main host, since the button is
                                // hidden otherwise.
                                final Main main = (Main) activity;
                                if (SyncUp.isDataToSync(main.db)) {
                                    new AlertDialog.Builder(activity).setTitle("UWAGA UWAGA UWAGA")
                                            .setMessage("Istnieją nie zsynchrizowane dane, czy na pewno wyczyścić bazę danych?")
                                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Same steps as the branch below: empty the
                                                    // database, show the leagues list again, delete the
                                                    // files directly inside the ad picture directory,
                                                    // then clear the ad records. Only the directory's
                                                    // direct entries are deleted; subdirectories are not
                                                    // walked.
                                                    main.db.clear();
                                                    main.showLeagues();
                                                    File dir = new File(B5Application.getAdPictureDir());
                                                    if (dir.isDirectory()) {
                                                        String[] children = dir.list();
                                                        for (int i = 0; i < children.length; i++) {
                                                            new File(dir, children[i]).delete();
                                                        }
                                                    }
                                                    main.db.adClear();
                                                }
                                            }).setNegativeButton(R.string.no, null).show();
                                } else {
                                    // No unsynced data: clear at once, in the same order as the
                                    // confirmed branch above.
                                    main.db.clear();
                                    main.showLeagues();
                                    File dir = new File(B5Application.getAdPictureDir());
                                    if (dir.isDirectory()) {
                                        String[] children = dir.list();
                                        for (int i = 0; i < children.length; i++) {
                                            new File(dir, children[i]).delete();
                                        }
                                    }
                                    main.db.adClear();
                                }
                            }
                        }).setNegativeButton(R.string.no, null).show();
            }
        });
        Button appUpdate = v.findViewById(R.id.startMatchOrSet);

        appUpdate.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_manage, 0, 0, 0);
        appUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AutoUpdate runs as a task; nothing is done on success, and any error code gives
                // the same long toast, the code itself being ignored.
                new AutoUpdate(activity, new OnSyncCompleted() {

                    @Override
                    public void OnSyncCompleted() {
                    }
                }, new OnSyncError() {

                    @Override
                    public void OnSyncError(int result) {
                        Toast.makeText(activity, R.string.app_update_error, Toast.LENGTH_LONG).show();
                    }
                }).execute();
            }
        });
        Button sendLog = v.findViewById(R.id.sendLog);
        // Only a Main host keeps the wipe and log buttons; their listeners are still attached, but
        // a GONE button can't be clicked.
        if (!(activity instanceof Main)) {
            clearDbBtn.setVisibility(View.GONE);
            sendLog.setVisibility(View.GONE);
        }
        sendLog.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_send, 0, 0, 0);
        sendLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SendLog reports through the two callbacks, each shown as an OK-only alert built
                // on the host activity; the error code is not shown.
                new SendLog(activity, new OnSyncCompleted() {
                    @Override
                    public void OnSyncCompleted() {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                        alertDialogBuilder.setTitle("Best of Five");
                        alertDialogBuilder.setMessage("Logi wysłane!");
                        alertDialogBuilder.setPositiveButton("OK", null);
                        alertDialogBuilder.show();
                    }
                }, new OnSyncError() {
                    @Override
                    public void OnSyncError(int result) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                        alertDialogBuilder.setTitle("Błąd");
                        alertDialogBuilder.setMessage("Podczas próby wysyłania logów!");
                        alertDialogBuilder.setPositiveButton("OK", null);
                        alertDialogBuilder.show();
                    }
                }).execute();
            }
        });

        Button closeBtn = v.findViewById(R.id.close);
        closeBtn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_revert, 0, 0, 0);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return v;
    }
}
