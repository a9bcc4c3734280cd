/*
 * Supplies the two tabs of a ViewPager: position 0 holds the contact list fragment and position 1
 * the call history fragment. Both fragments get the single click listener passed to the
 * constructor. Page ties positions to ordinals, and getItem and getPageTitle switch on it. After
 * the framework restores saved state, restoreState looks up the fragments that already exist and
 * attaches the listener to them again.
 */
package jp.co.velralio.ucs.UcsClient;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A FragmentPagerAdapter holds the fragment of ContactListFragment and CallHistoryFragment
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {
    private final static Logger LOGGER = LoggerFactory.getLogger(SectionsPagerAdapter.class);
    private ViewPager viewPager;
    private Context context;
    private OnItemClickListener itemClickListener;

    public SectionsPagerAdapter(FragmentManager fm, Context context, ViewPager viewPager,
                                OnItemClickListener itemClickListener) {
        super(fm);
        this.context = context;
        this.viewPager = viewPager;
        this.itemClickListener = itemClickListener;
    }

    /**
     * {@inheritDoc}
     *
     * @see android.support.v4.view.PagerAdapter#restoreState(android.os.Parcelable,
     * java.lang.ClassLoader)
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);

        // instantiateItem returns the fragment the FragmentManager already holds for that
        // position, or else creates one through getItem. The casts rely on position 0 and 1
        // holding the types that getItem creates.
        final ContactListFragment contactListFragment =
                (ContactListFragment) findFragmentByPage(viewPager, Page.CONTACT_LIST);

        contactListFragment.setOnItemClickListener(itemClickListener);
        final CallHistoryFragment historyFragment =
                (CallHistoryFragment) findFragmentByPage(viewPager, Page.HISTORY);

        historyFragment.setOnItemClickListener(itemClickListener);
    }

    @Override
    public Fragment getItem(int position) {
        final Fragment fragment;
        // Page.getPage throws AssertionError for any position other than 0 or 1, before the switch
        // is reached.
        final Page page = Page.getPage(position);
        switch (page) {
            case CONTACT_LIST:
                fragment = ContactListFragment.newInstance();
                ((ContactListFragment) fragment).setOnItemClickListener(itemClickListener);

                break;
            case HISTORY:
                fragment = CallHistoryFragment.newInstance();
                ((CallHistoryFragment) fragment).setOnItemClickListener(itemClickListener);

                break;
            default:
                throw new AssertionError("invalid position. position =" + position);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // The count follows the enum size. A new Page constant also needs cases in getPage,
        // getItem and getPageTitle, or those methods throw for its position.
        return Page.values().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String pageTitle = null;

        final Page page = Page.getPage(position);
        switch (page) {
            case CONTACT_LIST:
                pageTitle = context.getString(R.string.contact_text_contactlist);
                break;
            case HISTORY:
                pageTitle = context.getString(R.string.connection_history);
                break;
            default:
                throw new AssertionError("invalid position. position =" + position);
        }

        return pageTitle;
    }

    public Fragment findFragmentByPage(ViewPager container, Page page) {
        // The page ordinal is used as the adapter position, which matches getPage's mapping.
        return (Fragment) instantiateItem(container, page.ordinal());
    }

    /**
     * Enumurator of Page
     */
    public static enum Page {
        CONTACT_LIST, 
        HISTORY;

        /**
         * Maps 0 to CONTACT_LIST and 1 to HISTORY, which are the same values as their ordinals.
         */
        public static Page getPage(int position) {
            final Page page;
            switch (position) {
                case 0:
                    page = CONTACT_LIST;
                    break;
                case 1:
                    page = HISTORY;
                    break;

                default:
                    throw new AssertionError("Invalid position");
            }

            return page;
        }
    }

    /**
     * Listener for item clicks in the contact list and the call history.
     */
    public interface OnItemClickListener {
        /**
         * The method is overloaded on the clicked item's type, so a single listener object can
         * serve both the history list and the contact list.
         */
        void onItemClick(CallInfo callInfo);

        void onItemClick(ContactListCellContact contact);
    }

    /**
     * Returns the same listener given to the constructor.
     */
    OnItemClickListener getItemClickListener() {
        return itemClickListener;
    }
}
