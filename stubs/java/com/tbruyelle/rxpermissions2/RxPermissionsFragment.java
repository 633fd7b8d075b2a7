// Stands in for RxPermissions' (com.tbruyelle.rxpermissions2, not served by any registry) headless
// fragment: it asks for permissions through the activity's own permission API and hands the
// answers on.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import io.reactivex.subjects.ReplaySubject;

public class RxPermissionsFragment extends Fragment {
    static final int REQUEST_CODE = 42;
    private ReplaySubject<Permission> pending;
    private String[] asked;

    void request(String[] permissions, ReplaySubject<Permission> subject) {
        pending = subject;
        asked = permissions;
        requestPermissions(permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        ReplaySubject<Permission> subject = pending;
        pending = null;
        // An empty answer (Android cancelled the request) denies what was asked.
        if (permissions.length == 0) {
            permissions = asked;
        }
        for (int i = 0; i < permissions.length; i++) {
            boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            subject.onNext(new Permission(permissions[i], granted,
                    !granted && shouldShowRequestPermissionRationale(permissions[i])));
        }
        subject.onComplete();
    }
}
