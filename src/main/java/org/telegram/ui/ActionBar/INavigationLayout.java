package org.telegram.ui.ActionBar;

import java.util.List;

/** A stack of fragments shown one over another. */
public interface INavigationLayout {

    List<BaseFragment> getFragmentStack();

    BaseFragment getLastFragment();

    /** The last fragment, or null when the stack is empty. */
    BaseFragment getSafeLastFragment();
}
