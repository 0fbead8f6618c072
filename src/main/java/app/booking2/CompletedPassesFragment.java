/*
 * Shows the user's completed passes in a paged RecyclerView filled from the server by PassSyncer
 * with the "COMPLETED" order type. onViewCreated binds the views, chooses the guest prompt or the
 * list from shared preferences, and attaches the sign-up, login, scroll and load-more handlers. It
 * then requests page 1. The first non-empty page sets passes, adapter, hasMore and nextPage, and a
 * "load more" tap appends the next page to the same list. Unlike the load-more path of the
 * cancelled screen, that appended state is changed inside the runnable posted to MainThread. The
 * cursor-loader callbacks are declared but not part of this path.
 */
package app.booking2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.RegisterActivity;
import com.obretor.commuter.models.GetMyPasses;

import java.util.ArrayList;

import app.booking.PassAdapter;
import app.data.CommuterContract;
import app.support.ActivityHelper;
import app.booking3.PassSyncer;
import app.booking3.PassesCallback;
import app.threading.MainThread;
import app.util.AnalyticsTracker;

public class CompletedPassesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    RecyclerView recyclerView;
    TextView noContentView;
    TextView signupButton;
    TextView loginButton;
    TextView noteText;
    TextView loadMoreLabel;
    LinearLayout withoutLoginImageSection;
    LinearLayout withoutLoginBottomSection;

    PassAdapter adapter;
    /**
     * Set from the first non-empty response and passed to PassAdapter. Later pages are added to it
     * with addAll before the adapter is notified. It remains null if page 1 came back empty.
     */
    ArrayList<GetMyPasses> passes;
    private FirebaseAnalytics analytics;
    final int type = 2;
    /**
     * Only a non-empty response sets this true, so the scroll listener shows "load more" only
     * after a first page exists.
     */
    boolean hasMore = false;
    /**
     * The next page a "load more" tap requests. It is stored as the callback's nextPage plus one;
     * a reported 1 gives 2.
     */
    int nextPage = 1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called once when the fragment is created, with its host context and before the view
        // exists.
        ActivityHelper.setup(getContext());
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int loaderId, final Bundle args) {
        // Selects local passes that are expired and not cancelled. They are ordered by return_date
        // ascending, then end_date and up_first_stop_eta descending.
        final String SELECTION = "is_cancelled=0 and is_expired=1";
        return new CursorLoader(getActivity(),
                CommuterContract.PASSES_URI,
                null,
                SELECTION,
                null,
                "return_date,end_date desc,up_first_stop_eta desc");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_passes_list, null);
        return view;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // This fragment never starts the loader.
        throw null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            // Dismisses the progress dialog that the sign-up and login handlers show before
            // opening RegisterActivity. A host that is not MainActivity, or a detached fragment,
            // raises inside the try and is only logged.
            if (((MainActivity) getActivity()).progressDialog != null && ((MainActivity) getActivity()).progressDialog.isShowing()) {
                ((MainActivity) getActivity()).progressDialog.dismiss();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            recyclerView = (RecyclerView) view.findViewById(R.id.listView);
            noContentView = (TextView) view.findViewById(R.id.no_content_id);
            signupButton = (TextView) view.findViewById(R.id.signup);
            loginButton = (TextView) view.findViewById(R.id.login);
            noteText = (TextView) view.findViewById(R.id.showNoteText);
            loadMoreLabel = (TextView) view.findViewById(R.id.loadMoreOr);
            withoutLoginImageSection = (LinearLayout) view.findViewById(R.id.without_login_image_section);
            withoutLoginBottomSection = (LinearLayout) view.findViewById(R.id.without_login_bottom_section);

            try {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
                // With no stored value the flag reads false and the normal list is shown.
                boolean isGuestLogin = sharedPreferences.getBoolean("isGuestLogin", false);

                if (!isGuestLogin) {
                    this.recyclerView.setVisibility(View.VISIBLE);
                    this.withoutLoginImageSection.setVisibility(View.GONE);
                    this.withoutLoginBottomSection.setVisibility(View.GONE);
                } else {
                    // For guests the list is hidden and the sign-in prompt shown. The page-1
                    // request below still runs, but its success path never sets the list back to
                    // visible.
                    this.recyclerView.setVisibility(View.GONE);
                    this.withoutLoginImageSection.setVisibility(View.VISIBLE);
                    this.withoutLoginBottomSection.setVisibility(View.VISIBLE);

                    // The load-more label is reused as an "or" separator between the guest
                    // buttons, restyled with no background and a fixed colour.
                    loadMoreLabel.setText(R.string.or_text);
                    loadMoreLabel.setBackground(null);
                    loadMoreLabel.setTextColor(getResources().getColor(R.color.color_323232));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            signupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // False marks sign-up; the login handler passes true.
                    new AnalyticsTracker(getActivity()).logGoToSignupOrLogin(1, false);

                    ((MainActivity) getActivity()).progressDialog.show();
                    Intent intent = new Intent(getActivity(), RegisterActivity.class);
                    // CLEAR_TOP with REORDER_TO_FRONT makes Android bring an existing
                    // RegisterActivity forward instead of adding a duplicate.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("comingFromWhichScreen", "MyPassesFragment");
                    intent.putExtra("isSignUpCall", true);
                    startActivity(intent);
                }
            });

            final RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();

                    int visibleItemCount = manager.getChildCount();
                    int totalItemCount = manager.getItemCount();
                    int firstVisibleItem = manager.findFirstVisibleItemPosition();
                    // Shows the label only on a downward scroll (dy > 0) that reaches the end
                    // while more pages exist. With 12 items, 5 visible and the first visible at 7,
                    // 5 + 7 >= 12 holds. The reused bottom section has its buttons and note hidden
                    // so only the label appears. An empty layout reports -1 and fails the check.
                    if (((visibleItemCount + firstVisibleItem >= totalItemCount)) && (firstVisibleItem >= 0) && hasMore && dy > 0) {
                        withoutLoginBottomSection.setVisibility(View.VISIBLE);
                        signupButton.setVisibility(View.INVISIBLE);
                        loginButton.setVisibility(View.INVISIBLE);
                        noteText.setVisibility(View.GONE);
                        loadMoreLabel.setVisibility(View.VISIBLE);
                        loadMoreLabel.setText(R.string.load_more);
                    } else {
                        loadMoreLabel.setVisibility(View.GONE);
                    }

                    // Keeps the label hidden while the top item is on screen, even if everything
                    // fits. With 4 items visible from index 0, 4 + 0 >= 4 would otherwise show it.
                    if (firstVisibleItem == 0)
                        loadMoreLabel.setVisibility(View.GONE);
                }
            };
            recyclerView.addOnScrollListener(listener);

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Login opens the same screen with the same flags and origin extra, but with
                    // no isSignUpCall.
                    new AnalyticsTracker(getActivity()).logGoToSignupOrLogin(1, true);

                    ((MainActivity) getActivity()).progressDialog.show();
                    Intent intent = new Intent(getActivity(), RegisterActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("comingFromWhichScreen", "MyPassesFragment");

                    try {
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ObreTorCommuterPreferences",
                               Context.MODE_PRIVATE);
                        boolean isGuestLogin = sharedPreferences.getBoolean("isGuestLogin", false);
                        int guestUserMedium = sharedPreferences.getInt("guestMedium", 0);
                        String guestUserEmail = sharedPreferences.getString("guestEmail", null);
                        // Guest medium and email are passed on only if the guest flag is set, the
                        // medium is above 0 and the email exists. Any preference error drops these
                        // extras silently.
                        if (isGuestLogin && guestUserMedium > 0 && guestUserEmail != null) {
                            intent.putExtra("forking", guestUserMedium);
                            intent.putExtra("gstEmail", guestUserEmail);
                        }
                    } catch (Exception e) {}

                    startActivity(intent);
                }
            });

            analytics = FirebaseAnalytics.getInstance(getActivity());
            // Screen reporting happens after the listeners are attached. An exception before this
            // point skips it.
            analytics.setCurrentScreen(getActivity(), getActivity().getResources().getString(R.string.completed_pass_screen), null);

            loadMoreLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap sends the field's current value. Acceptance is decided later from
                    // the page number the callback reports, not from a value captured here.
                    final PassSyncer syncer = new PassSyncer(getActivity(), new PassesCallback() {
                        @Override
                        public void onPassesLoaded(final ArrayList<GetMyPasses> newPasses,
                                                   final boolean hasMore,
                                                   final int nextPage) {
                            // An empty page is ignored entirely: hasMore, nextPage and the list
                            // keep their values.
                            if (newPasses.size() > 0) {
                                MainThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A page that has already been appended is skipped.
                                        if (nextPage + 1 <= CompletedPassesFragment.this.nextPage) return;
                                        // This runs on the main thread, so the append, the paging
                                        // fields and the adapter notification happen together.
                                        passes.addAll(newPasses);
                                        CompletedPassesFragment.this.hasMore = hasMore;
                                        // Example: field 3 and reported page 3 give 4 <= 3 false,
                                        // so the page is appended and the field becomes 4. A
                                        // repeat response reporting 3 then gives 4 <= 4 and is
                                        // skipped.
                                        CompletedPassesFragment.this.nextPage = nextPage + 1;
                                        adapter.notifyDataSetChanged();
                                        // Moves to the first new row. For example, with 8 old rows
                                        // and 4 new ones, the count is 12 and the target is index
                                        // 8.
                                        recyclerView.smoothScrollToPosition(
                                                adapter.getItemCount() - newPasses.size());
                                    }
                                });
                            }
                        }
                    });
                    syncer.requestOrder("COMPLETED", nextPage);
                }
            });

            // Handles page 1. A non-empty result replaces the list, adapter and paging fields. An
            // empty one only hides the list and shows the no-content view.
            final PassSyncer syncer = new PassSyncer(getActivity(), new PassesCallback() {
                @Override
                public void onPassesLoaded(final ArrayList<GetMyPasses> passes,
                                           boolean hasMore,
                                           int nextPage) {
                    if (passes.size() > 0) {
                        CompletedPassesFragment.this.passes = passes;
                        CompletedPassesFragment.this.hasMore = hasMore;
                        CompletedPassesFragment.this.adapter = new PassAdapter(passes, getActivity());
                        // Built here and attached in the posted runnable with the adapter, so the
                        // RecyclerView receives both in one main-thread step.
                        final LinearLayoutManager layoutManager = new LinearLayoutManager(CompletedPassesFragment.this.getActivity());
                        CompletedPassesFragment.this.nextPage = nextPage + 1;

                        MainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                noContentView.setVisibility(View.GONE);

                                recyclerView.setLayoutManager(layoutManager);
                                recyclerView.setAdapter(CompletedPassesFragment.this.adapter);
                            }
                        });
                    } else {
                        MainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                // With an empty first page hasMore stays false, so scrolling never
                                // offers "load more".
                                recyclerView.setVisibility(View.GONE);
                                noContentView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            });
            // Page 1 is requested on every view creation.
            syncer.requestOrder("COMPLETED", 1);

        } catch(Exception e) {
            // Any failure in setup is only printed, and everything after the failing statement is
            // left unwired.
            e.printStackTrace();
        }

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Shows the no-content text for zero rows and hides it for any other count.
        if (data.getCount() == 0)
            noContentView.setVisibility(View.VISIBLE);
        else
            noContentView.setVisibility(View.GONE);

        // This fragment never starts the loader.
        throw null;
    }

}
