// Stand-in for the host map app: its activity, which keeps the component's pages in a back stack.
package com.baidu.baidumaps;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.baidu.components.api.extra.utils.IBaseComConsts;
import com.baidu.mapframework.app.fpstack.ComBasePage;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class MapsActivity extends FragmentActivity {
    private static MapsActivity current;
    private final ArrayList<ComBasePage> pages = new ArrayList<>();
    private boolean committing;

    public static MapsActivity getCurrent() {
        return current;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        // APP_CONTEXT is a constant, so it is pointed at the application of this run.
        try {
            Field base = ContextWrapper.class.getDeclaredField("mBase");
            base.setAccessible(true);
            base.set(IBaseComConsts.APP_CONTEXT, getApplication());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Host-side: the page on top of the stack, or null. */
    public ComBasePage getTopPage() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    /** Opens a new page on top; with reuse, returns to a page of that class already in the stack. */
    public void navigateTo(final String pageClassName, final Bundle args, final boolean reuse) {
        if (committing) { // a page that navigates while it is being shown: after this transaction
            new Handler(Looper.getMainLooper()).post(() -> navigateTo(pageClassName, args, reuse));
            return;
        }
        for (int i = pages.size() - 1; reuse && i >= 0; i--) {
            if (pages.get(i).getClass().getName().equals(pageClassName)) {
                if (i < pages.size() - 1) {
                    backTo(i, null);
                }
                return;
            }
        }
        ComBasePage page = (ComBasePage) Fragment.instantiate(this, pageClassName, args);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        if (getTopPage() != null) {
            t.detach(getTopPage());
        }
        t.add(android.R.id.content, page);
        pages.add(page);
        commit(t);
    }

    /** Closes the top page; the page below gets the bundle as its backward arguments and a new view. */
    public void goBack(final Bundle backwardArgs) {
        if (committing) {
            new Handler(Looper.getMainLooper()).post(() -> goBack(backwardArgs));
            return;
        }
        if (!pages.isEmpty()) {
            backTo(pages.size() - 2, backwardArgs);
        }
    }

    private void backTo(int index, Bundle backwardArgs) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        while (pages.size() > index + 1) {
            t.remove(pages.remove(pages.size() - 1));
        }
        if (getTopPage() != null) {
            getTopPage().onReturn(backwardArgs);
            t.attach(getTopPage());
        }
        commit(t);
    }

    private void commit(FragmentTransaction t) {
        t.commitAllowingStateLoss();
        committing = true;
        try {
            getSupportFragmentManager().executePendingTransactions();
        } finally {
            committing = false;
        }
        ComBasePage top = getTopPage();
        if (top != null && top.shouldOverrideRequestedOrientation()) {
            setRequestedOrientation(top.getDefaultRequestedOrientation());
        }
    }

    /** Back goes to the top page first; if it does not take it, the page is closed. */
    @Override
    public void onBackPressed() {
        if (getTopPage() == null) {
            super.onBackPressed();
        } else if (!getTopPage().onBackPressed()) {
            goBack(null);
        }
    }
}
