/*
 * Shared base for the app's activities. It provides helpers that replace the fragment in a
 * container, with or without a back-stack entry, and a back-key handler that lets the visible
 * fragment refuse going back. Fragments are tagged with their simple class name. The back handler
 * pops the fragment back stack when it has entries, and otherwise falls through to the platform's
 * default back action.
 */
package com.renvetro.btsport.activity;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.renvetro.btsport.fragment.BaseFragment;

import java.util.List;

public class BaseActivity extends AppCompatActivity
{

    protected void showFragment(int containerViewId, BaseFragment fragment)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The tag is the fragment's simple class name, so two instances of one class share a tag.
        transaction.replace(containerViewId, fragment, fragment.getClass().getSimpleName());
        transaction.commit();
    }

    protected void showFragmentWithBackStack(int containerViewId, BaseFragment fragment)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(containerViewId, fragment, fragment.getClass().getSimpleName());
        // Pressing back after this call restores the fragment that was replaced.
        transaction.addToBackStack(fragment.getClass().getSimpleName());
        transaction.commit();
    }

    /**
     * Pops only when the back stack has an entry; any exception is printed and swallowed, so
     * callers never see a failure.
     */
    protected void popBackStackSafely()
    {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager  == null)
        {
            return;
        }

        // With back-stack entries, only the first visible fragment decides: a BackInterceptor
        // returning false blocks the press, and anything else pops one entry. If no fragment is
        // visible, the press does nothing.
        if (fragmentManager.getBackStackEntryCount() > 0)
        {
            //表示中FragmentがBackInterceptorで戻れない場合はbackkey無効
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment == null || !fragment.isVisible()) {
                    continue;
                }

                if (fragment instanceof BackInterceptor)    // Back-key handling
                {
                    BackInterceptor bi = (BackInterceptor)fragment;
                    if (!bi.canGoBack())
                    {
                        break;
                    }
                }

                popBackStackSafely();

                break;
            }
        }
        else
        {
            // With an empty back stack, the first visible fragment can still veto the default back
            // action through BackInterceptor. With no visible fragment, the default action runs
            // unconditionally.
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null && !fragments.isEmpty())
            {
                for (Fragment fragment : fragmentManager.getFragments()) {
                    if (fragment != null && fragment.isVisible()) {
                        if (fragment instanceof BackInterceptor) {
                            BackInterceptor bi = (BackInterceptor) fragment;
                            if (bi.canGoBack()) {
                                super.onBackPressed();
                            }
                        } else {
                            super.onBackPressed();
                        }
                        return;
                    }
                }
            }

            super.onBackPressed();
            return;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * Implemented by fragments that must be able to refuse the back key; canGoBack is asked only
     * while the fragment is visible.
     */
    public interface BackInterceptor
    {
        boolean canGoBack();
    }
}
