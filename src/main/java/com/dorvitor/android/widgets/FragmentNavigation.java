/*
 * Static helpers that swap the fragment shown in a container view, starting from either a fragment
 * or an activity. The push variants play a horizontal slide and add the swap to the back stack, so
 * Back undoes it. The put variants use slide and fade animations and leave the back stack alone.
 * popToRootFragment unwinds every back-stack entry.
 */
package com.dorvitor.android.widgets;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dorvitor.platform.android.R;

public class FragmentNavigation {
    //--------------------------------
    // Push to fragments internally
    //--------------------------------
    private static void pushFragment(FragmentTransaction tx, Fragment dst, int currFragmentId) {
        // The four animations are enter, exit, and the pop-enter and pop-exit pair played when
        // Back reverses this transaction. They must be set before replace so that they apply to
        // it.
        tx.setCustomAnimations(R.drawable.slide_enter_from_right, R.drawable.slide_exit_to_left, 
                               R.drawable.slide_enter_from_left, R.drawable.slide_exit_to_right);        
        tx.replace(currFragmentId, dst);
        // A null name records an unnamed entry, so Back reverses this replace and
        // popToRootFragment can remove it.
        tx.addToBackStack(null);
        tx.commit();
    }
    
    public static void pushFragment(Fragment src, Fragment dst, int currFragmentId) {
        // Uses the manager that the source fragment belongs to, so currFragmentId must name a
        // container inside that manager's host.
        FragmentManager fm = src.getFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        pushFragment(tx, dst, currFragmentId);
    }
    
    public static void popToRootFragment(Fragment src) {
        FragmentManager fm = src.getFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE removes every entry on the back stack, going
        // back to the state before the first push. A fragment with no manager leads to nothing
        // happening.
        if(fm != null) fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }   
    
    public static void pushFragment(FragmentActivity src, Fragment dst, int currFragmentId) {
        FragmentManager fm = src.getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        pushFragment(tx, dst, currFragmentId);
    }   

    private static void putFragment(FragmentTransaction tx, Fragment dst, int currFragmentId) {
        tx.setCustomAnimations(R.drawable.slide_enter_from_right, R.drawable.fade_out, 
                               R.drawable.fade_in, R.drawable.slide_exit_to_right);        
        // Without addToBackStack, pressing Back does not bring the replaced fragment back.
        tx.replace(currFragmentId, dst);
        tx.commit();
    }
    
    public static void putFragment(FragmentActivity src, Fragment dst, int currFragmentId) {
        FragmentManager fm = src.getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        putFragment(tx, dst, currFragmentId);
    }   
}
