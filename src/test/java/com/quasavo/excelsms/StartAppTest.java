/*
 * Launches the app from the manifest's launcher intent and opens the four tabs in turn. For each
 * tab it checks the action bar title and a text only that tab shows, prints every visible text,
 * and saves a PNG of the window. Before launch it registers content providers for contacts and
 * SMS, starts a LicenseServerStandIn on a free local port, writes that address to preferences and
 * re-runs MyApp.onCreate so the app reads it. It ends by loading sample.xls from the Import tab.
 */
package com.quasavo.excelsms;

import static com.quasavo.excelsms.TestPhone.idle;
import static com.quasavo.excelsms.TestPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The start: the app from the manifest's launcher intent, each of the four tabs opened in turn, its
 * texts printed and a PNG of it saved under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherOpensEachTabWithItsOwnScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The stand-ins: the phone's contacts and SMS providers, and the licence server on this machine.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // Registered under the "sms" authority so the app's SMS queries reach this provider.
        Robolectric.setupContentProvider(SmsProviderStandIn.class, "sms");
        LicenseServerStandIn licenseServer = new LicenseServerStandIn(0);
        licenseServer.start();
        context.getSharedPreferences(AppSharedPrefs.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("check_license_host", "http://127.0.0.1:" + licenseServer.getListeningPort()).commit();
        ((MyApp) context).onCreate();

        // Resolved from the manifest, then checked to be MainNewActivity before building that
        // activity with it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainNewActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(MainNewActivity.class, launch).setup().get();

        // The first start copies the sample workbooks from the app's assets into the export folder.
        File export = new File(AppSharedPrefs.getDefaultExportFolder(context));
        System.out.println("== Samples in " + export);
        for (String sample : new String[]{"sample.xls", "sample2.xls", "sample3.xls", "sample4.xls",
                "sample-mail.xls", "sample-premsg.xls"}) {
            File file = new File(export, sample);
            System.out.println("   " + sample + " " + file.length() + " bytes");
            // Each sample workbook must exist and be non-empty in the export folder.
            assertTrue(sample + " copied", file.length() > 0);
        }

        // tabs, titles and own are parallel: entry i of each belongs to tab i + 1.
        int[] tabs = {R.id.radio1, R.id.radio2, R.id.radio3, R.id.radio4};
        String[] titles = {context.getString(R.string.title_importsms),
                context.getString(R.string.title_sendsmsfromcontacts),
                context.getString(R.string.title_schedule_message), context.getString(R.string.tab_setting)};
        // A text that only that tab's own screen shows.
        String[] own = {context.getString(R.string.detail_choose_import_file),
                context.getString(R.string.detail_save_message), context.getString(R.string.n_schedules, 0),
                context.getString(R.string.title_upgrade_to_pro)};
        // The screens.dir system property overrides the output folder.
        File screens = new File(System.getProperty("screens.dir", "target/screens"));
        screens.mkdirs();
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            idle();
            assertEquals(titles[i], activity.getActionBar().getTitle().toString());

            List<String> texts = new ArrayList<>();
            collectTexts(activity.findViewById(R.id.content), texts);
            System.out.println("== Tab " + (i + 1) + ": " + titles[i]);
            for (String text : texts) {
                System.out.println("   " + text);
            }
            // On failure the message lists every collected text.
            assertTrue(titles[i] + " shows " + texts, texts.contains(own[i]));
            savePng(activity, new File(screens, "tab" + (i + 1) + ".png"));
        }

        // Import tab → 1.Choose file → the export folder → sample.xls loads with its recipients.
        activity.findViewById(R.id.radio1).performClick();
        ListView list = activity.findViewById(R.id.listview);
        TestPhone.chooseFromExportFolder(list, "sample.xls");
        // The Import tab's item 1 detail becomes exactly "sample.xls, 3 recipients" once loading
        // ends.
        waitFor(() -> "sample.xls, 3 recipients".equals(((Map<?, ?>) list.getItemAtPosition(1)).get("detail")));
        System.out.println("== Import tab: sample.xls, 3 recipients");
        licenseServer.stop();
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void savePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so an unlaid-out window still yields a 1×1
        // image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
