/*
 * Builds the about screen from the activity_about layout and puts into its lblAppVersion label the
 * versionName that the package manager reports for the app's own package.
 */
package ro.jaldevan.zyractrlfm;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView lblAppVersion = findViewById(R.id.lblAppVersion);
        try
        {
            lblAppVersion.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If that lookup throws, only the stack trace is printed and the label keeps the text
            // the layout gave it.
            e.printStackTrace();
        }
    }
}
