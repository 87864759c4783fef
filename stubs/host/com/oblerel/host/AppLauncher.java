// The start command's entry (run with -Dtest=AppLauncher): starts the server stand-in, then under
// Robolectric launches the app from StartActivity as the launcher does, twice, printing each screen.
package com.oblerel.host;

import android.view.ViewGroup;

import com.oblerel.R;
import com.oblerel.stub.StubServer;
import com.oblerel.ui.CoverActivity;
import com.oblerel.ui.MainActivity;
import com.oblerel.ui.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        StubServer.startAsProxy();
        System.out.println("-- first launch");
        System.out.println(AppHost.describe(AppHost.launch(StartActivity.class)));
        System.out.println("-- launched again");
        // Each launch builds a fresh StartActivity beside the first; a launcher would instead
        // bring an app that is still running back to the front.
        AppHost.launch(StartActivity.class);
        System.out.println(AppHost.describe(AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.current instanceof CoverActivity;
            }
        }, 2000)));
        System.out.println(AppHost.describe(AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return indexListShown();
            }
        }, 10000)));
    }

    /** MainActivity shows the rows of the Index tab's list. */
    public static boolean indexListShown() {
        if (!(AppHost.current instanceof MainActivity)) return false;
        ViewGroup list = (ViewGroup) AppHost.current.findViewById(R.id.tab_index_packageList);
        return list != null && list.getChildCount() > 0;
    }
}
