/*
 * Keeps a process-wide list of license listeners and notifies them on the main thread. getInstance
 * lazily creates one shared instance under a class lock. Registration ignores a listener that is
 * already present. postLicenseChangedCallback posts a runnable to the main looper that calls
 * onLicenseChanged on each listener registered at the time it runs.
 */
package com.quasavo.excelsms;

import android.os.Handler;
import android.os.Looper;

import com.quasavo.excelsms.listener.LicenseListener;

import java.util.ArrayList;
import java.util.List;

public class MainListener {

    private static MainListener instance = null;
    private List<LicenseListener> licenseListListener;
    
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whichever thread posts
     * them.
     */
    public static Handler mMainHandler=new Handler(Looper.getMainLooper());
    /**
     * @Description:构造函数
     */
    public MainListener() {
    	licenseListListener = new ArrayList<LicenseListener>();
    }

    /**
     * @Description:获得实例
     */
    public static MainListener getInstance() {
        synchronized (MainListener.class) {
            if (instance == null) {
                instance = new MainListener();
            }
        }
        return instance;
    }
    
    public void registLicenseListListener(LicenseListener listener)
    {
    	if(!licenseListListener.contains(listener))
    	{
    		licenseListListener.add(listener);
    	}
    }
    
    public void unRegistLicenseListListener(LicenseListener listener)
    {
    	if(licenseListListener.contains(listener))
    	{
    		licenseListListener.remove(listener);
    	}
    }
    
	public void postLicenseChangedCallback() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (LicenseListener listener : licenseListListener) {
					listener.onLicenseChanged();
				}
			}
		});
	}

}
