package ru.oblerex.asteriumapp;

import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;

import ru.oblerex.asteriumapp.core.CoreUtils;

public class DrawerActivity extends AppCompatActivity {
    protected com.mikepenz.materialdrawer.Drawer drawer = null;


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request codes here must match those used when the permissions were asked for; unknown
        // codes go to the superclass.
        switch (requestCode) {
            case 104:
                //If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Location handling is rerun only when the first result is a grant; a denial
                    // or cancelled dialog does nothing.
                    CoreUtils.checkLocationPermission(this, true, null);
                }
                break;

            // Codes 103 and 105 share one path: after a grant the tracker item is shown once the
            // remaining permission checks pass.
            case 103:
            case 105:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(DrawerMenu.checkPermissions(this)){
                        // The drawer may not be built yet when the result arrives, so the item is
                        // added only if it exists.
                        if(drawer != null){
                            DrawerMenu.showTrackerItem(drawer);
                        }
                    }
                }
                break;


            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
