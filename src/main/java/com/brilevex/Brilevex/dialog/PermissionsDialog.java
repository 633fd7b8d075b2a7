/*
 * Shows a full-screen, non-cancelable dialog that lists the requested permissions as a grid of
 * rows, each with an icon, a name and a description, and reports to a listener. The constructor
 * inflates the layout, shows the dialog, then builds the rows with initPerimissionData and binds
 * them to the GridView through a SimpleAdapter. Several permission strings can share one row. A
 * counter in SharedPreferences makes the first build also add network and Bluetooth rows.
 * onCreate, which show() runs, installs the inflated view and sizes the window.
 */
package com.brilevex.Brilevex.dialog;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brilevex.Brilevex.R;
import com.brilevex.atom2.dialog.BaseDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionsDialog extends BaseDialog {

    /**
     * Inflated before show() is called, because show() runs onCreate, and onCreate sets this view
     * as the content.
     */
    private View rootView;
    private PermissionDialogLisener permissionDialogLisener;
    public PermissionsDialog(@NonNull Context context,String [] permissionsStr, PermissionDialogLisener lisener) {
        super(context, R.style.NoDialogTitlAndTransparent);
        this.permissionDialogLisener = lisener;
        rootView = LayoutInflater.from(context).inflate(R.layout.apply_for_permission_dialog, null);
        TextView sure = rootView.findViewById(R.id.sure);
        GridView gridView = rootView.findViewById(R.id.gridview);
        // With both off, neither the back key nor a touch outside closes the dialog; it closes
        // only through the confirm button or a dismiss call from code.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // The grid gets its adapter after the dialog is already showing; it is the same view
        // instance that onCreate installed, so the rows appear in the shown dialog.
        show();

        List<Map<String, Object>> permissionInfoData = initPerimissionData(permissionsStr);
        // Matched by position: the map value under "img" goes to R.id.image, "name" to R.id.name
        // and "description" to R.id.description; these keys must equal the ones written in
        // initPerimissionData.
        String [] keys = new String [] {"img","name","description"};
        int [] ids = new int[]{R.id.image,R.id.name,R.id.description};
        SimpleAdapter adapter = new SimpleAdapter(getContext(), permissionInfoData, R.layout.permission_item, keys, ids);
        gridView.setAdapter(adapter);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming dismisses the dialog and asks the listener for getPermission; that
                // dismissal also fires the dismiss listener below, so dissmiss is reported too.
                dismiss();
                if (permissionDialogLisener != null){
                    permissionDialogLisener.getPermission();
                }
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (permissionDialogLisener != null){
                    permissionDialogLisener.dissmiss();
                }
            }
        });
    }

    /**
     * Fills three parallel lists (image, name, description) that always grow together, so index i
     * describes one row. Strings not in the switch are ignored, and an empty array gives no rows
     * apart from the first-build extras. For example, {CAMERA, READ_EXTERNAL_STORAGE,
     * WRITE_EXTERNAL_STORAGE} gives two rows, camera and storage, once the counter is 1, and four
     * on the first build.
     */
    private List<Map<String, Object>> initPerimissionData(String [] permissons){
        List<Integer> perssionImages = new ArrayList<>();
        List<String> perssionNames = new ArrayList<>();
        List<String> perssionContent = new ArrayList<>();

        boolean cam = false;
        boolean mic = false;
        boolean gps = false;
        boolean net = false;
        boolean ble = false;
        boolean save = false;

        for (int i = 0; i < permissons.length; i++) {
            switch (permissons[i]){
                case Manifest.permission.CAMERA:
                    // The flag is set after the check, so a repeated entry adds nothing; every
                    // category works the same way.
                    if (!cam){
                        perssionImages.add(R.mipmap.icon_promiss_cam);
                        perssionNames.add(getContext().getString(R.string.sp_permission_camera));
                        perssionContent.add(getContext().getString(R.string.sp_permission_camera_desc));
                    }
                    cam = true;
                    break;
                // Read and write storage fall through to one shared row, as do fine and coarse
                // location and the two Bluetooth permissions.
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    if (!save){
                        perssionImages.add(R.mipmap.icon_promiss_save);
                        perssionNames.add(getContext().getString(R.string.sp_permission_storage));
                        perssionContent.add(getContext().getString(R.string.sp_permission_storage_desc));
                    }
                    save = true;
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    if (!mic){
                        perssionImages.add(R.mipmap.icon_promiss_mic);
                        perssionNames.add(getContext().getString(R.string.sp_permission_mic));
                        perssionContent.add(getContext().getString(R.string.sp_permission_mic_desc));
                    }
                    mic = true;
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    if (!gps){
                        perssionImages.add(R.mipmap.icon_promiss_gps);
                        perssionNames.add(getContext().getString(R.string.sp_permission_gps));
                        perssionContent.add(getContext().getString(R.string.sp_permission_gps_desc));
                    }
                    gps = true;
                    break;
                case Manifest.permission.ACCESS_NETWORK_STATE:
                    if (!net){
                        perssionImages.add(R.mipmap.icon_promiss_net);
                        perssionNames.add(getContext().getString(R.string.sp_permission_network));
                        perssionContent.add(getContext().getString(R.string.sp_permission_network_desc));
                    }
                    net = true;
                    break;
                case Manifest.permission.BLUETOOTH:
                case Manifest.permission.BLUETOOTH_ADMIN:
                    if (!ble){
                        perssionImages.add(R.mipmap.icon_promiss_blue);
                        perssionNames.add(getContext().getString(R.string.sp_permission_ble));
                        perssionContent.add(getContext().getString(R.string.sp_permission_ble_desc));
                    }
                    ble = true;
                    break;
            }
        }

        // While the stored counter is still 0, network and Bluetooth rows are appended unless the
        // input already added them. Storing 1 means this happens only on the first build until the
        // preferences are cleared.
        if (getPermissionCount(getContext()) == 0){
            if (!net){
                perssionImages.add(R.mipmap.icon_promiss_net);
                perssionNames.add(getContext().getString(R.string.sp_permission_network));
                perssionContent.add(getContext().getString(R.string.sp_permission_network_desc));
            }

            if (!ble){
                perssionImages.add(R.mipmap.icon_promiss_blue);
                perssionNames.add(getContext().getString(R.string.sp_permission_ble));
                perssionContent.add(getContext().getString(R.string.sp_permission_ble_desc));
            }

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the next build already reads 1.
            savePermission(getContext(),1);
        }

        List<Map<String, Object>> permissionInfoData = new ArrayList<Map<String, Object>>();

        for (int i = 0; i < perssionImages.size(); i++) {
            Map<String, Object> permissionInfo = new HashMap<String, Object>();
            permissionInfo.put("img", perssionImages.get(i));
            permissionInfo.put("name", perssionNames.get(i));
            permissionInfo.put("description", perssionContent.get(i));
            permissionInfoData.add(permissionInfo);
        }

        return permissionInfoData;
    }

    /**
     * Returns 0 when the "Permission" file has no permission_count entry, which is the case that
     * adds the extra rows.
     */
    private int getPermissionCount(Context context){
        SharedPreferences permissionPreferences = context.getSharedPreferences("Permission", Context.MODE_PRIVATE);
        return permissionPreferences.getInt(("permission_count"), 0);
    }

    private void savePermission(Context context,int count){
        SharedPreferences permissionPreferences = context.getSharedPreferences("Permission", Context.MODE_PRIVATE);
        permissionPreferences.edit().putInt("permission_count",count).apply();
    }

    /**
     * requestWindowFeature must precede setContentView, since Android rejects feature requests
     * once content is set; the window then fills the screen in both directions and is flagged
     * full-screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(rootView);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * getPermission is called when the confirm button is pressed; dissmiss is called on every
     * dismissal of the dialog.
     */
    public interface PermissionDialogLisener{
        void getPermission();
        void dissmiss();
    }
}
