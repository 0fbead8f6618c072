/*
 * Shows the signed-in user's cancelled passes in a paged RecyclerView, fetched from the server
 * through PassSyncer with the "CANCELED" order type. onViewCreated binds the views, picks the
 * guest or signed-in layout from shared preferences, wires the sign-up, login, scroll and
 * load-more listeners, and requests page 1. The first non-empty response creates passes, adapter
 * and hasMore. Each later "load more" response appends to that same list and advances nextPage. UI
 * changes from these callbacks are posted through MainThread. The cursor-loader callbacks are
 * declared but take no part in this flow.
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

public class CancelledPassesFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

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
     * The list handed to PassAdapter by the first successful load; load-more responses append to
     * it with addAll and then notify the adapter. It stays null until a non-empty first page
     * arrives.
     */
    ArrayList<GetMyPasses> passes;
    private FirebaseAnalytics analytics;
    final int type = 3;
    /**
     * Starts false and becomes true only when a non-empty response reports it. Because of this,
     * the scroll listener can show the "load more" label only after passes and adapter exist.
     */
    boolean hasMore = false;
    /**
     * The page number the next "load more" click requests. After each accepted response it becomes
     * the callback's nextPage plus one; for example, a reported nextPage of 1 stores 2.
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
        // Runs once per fragment creation, before any view exists, with the host context.
        ActivityHelper.setup(getContext());
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int loaderId, final Bundle args) {
        // Builds a query over the local passes table for rows flagged cancelled, newest end_date
        // first.
        final String SELECTION = "is_cancelled=1";
        return new CursorLoader(getActivity(),
                CommuterContract.PASSES_URI,
                null,
                SELECTION,
                null,
                "end_date desc");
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
            // The sign-up and login clicks show MainActivity's progress dialog before launching
            // RegisterActivity. Coming back to this screen closes it here. A host that is not a
            // MainActivity, or a null activity, throws inside the try, and the exception is only
            // printed.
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
            analytics = FirebaseAnalytics.getInstance(getActivity());
            // Reports this screen to Firebase Analytics under the cancelled_pass_screen string
            // every time the view is created.
            analytics.setCurrentScreen(getActivity(), getActivity().getResources().getString(R.string.cancelled_pass_screen), null);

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
                // The guest flag defaults to false when it was never stored, so a missing
                // preference shows the normal list layout.
                boolean isGuestLogin = sharedPreferences.getBoolean("isGuestLogin", false);

                if (!isGuestLogin) {
                    this.recyclerView.setVisibility(View.VISIBLE);
                    this.withoutLoginImageSection.setVisibility(View.GONE);
                    this.withoutLoginBottomSection.setVisibility(View.GONE);
                } else {
                    // Guests see the sign-in prompt sections instead of the list. The pass request
                    // below still runs, but its success path never makes the list visible again,
                    // so a guest only ever sees the no-content view or the prompt.
                    this.recyclerView.setVisibility(View.GONE);
                    this.withoutLoginImageSection.setVisibility(View.VISIBLE);
                    this.withoutLoginBottomSection.setVisibility(View.VISIBLE);

                    // In guest mode the load-more label doubles as a separator between the two
                    // buttons. It gets the or_text string, no background, and a fixed text colour.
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
                    // The second argument is false here and true in the login handler, which is
                    // how the tracker tells sign-up from login.
                    new AnalyticsTracker(getActivity()).logGoToSignupOrLogin(1, false);

                    ((MainActivity) getActivity()).progressDialog.show();
                    Intent intent = new Intent(getActivity(), RegisterActivity.class);
                    // CLEAR_TOP together with REORDER_TO_FRONT makes Android reuse an existing
                    // RegisterActivity in the task rather than stack a new copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // Both buttons report "MyPassesFragment" as the origin screen. Only this
                    // sign-up path adds isSignUpCall.
                    intent.putExtra("comingFromWhichScreen", "MyPassesFragment");
                    intent.putExtra("isSignUpCall", true);
                    startActivity(intent);
                }
            });

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Login differs from sign-up in its tracker flag and in the stored guest
                    // details it may attach below.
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
                        // The guest's medium and email are forwarded only when all three hold: the
                        // guest flag is true, the medium is above its default of 0, and an email
                        // was stored. Any preference error is swallowed, and the login screen then
                        // opens without these extras.
                        if (isGuestLogin && guestUserMedium > 0 && guestUserEmail != null) {
                            intent.putExtra("forking", guestUserMedium);
                            intent.putExtra("gstEmail", guestUserEmail);
                        }
                    } catch (Exception e) {}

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
                    // The label appears only when scrolling downward (dy > 0) with the last item
                    // on screen and more pages available. For example, with 10 items, 4 visible
                    // and the first visible at index 6, 4 + 6 >= 10 holds. The bottom section is
                    // reused for this: its sign-up, login and note views are hidden so only the
                    // label shows. A position of -1 (no items laid out) fails the check.
                    if (((visibleItemCount + firstVisibleItem >= totalItemCount)) && (firstVisibleItem >= 0) && hasMore && dy > 0) {
                        withoutLoginBottomSection.setVisibility(View.VISIBLE);
                        signupButton.setVisibility(View.INVISIBLE);
                        loginButton.setVisibility(View.INVISIBLE);
                        noteText.setVisibility(View.GONE);
                        loadMoreLabel.setText(R.string.load_more);
                        loadMoreLabel.setVisibility(View.VISIBLE);
                    } else {
                        loadMoreLabel.setVisibility(View.GONE);
                    }

                    // Overrides the check above while the first item is still visible. With 3
                    // items all on screen, 3 + 0 >= 3 passes, but the label stays hidden.
                    if (firstVisibleItem == 0)
                        loadMoreLabel.setVisibility(View.GONE);
                }

            };
            recyclerView.addOnScrollListener(listener);

            loadMoreLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Captures the page number at click time. A response is accepted only if
                    // nextPage has not moved since, so two taps on the same page append it once:
                    // the first response advances nextPage and the second fails the comparison.
                    final int requestedPage = nextPage;
                    final PassSyncer syncer = new PassSyncer(getActivity(), new PassesCallback() {
                        @Override
                        public void onPassesLoaded(final ArrayList<GetMyPasses> newPasses,
                                                   boolean hasMore,
                                                   int nextPage) {
                            // An empty page changes nothing: hasMore and nextPage keep their
                            // values and the list is not refreshed. A page that was already
                            // appended (nextPage moved past it) is ignored as well.
                            if (newPasses.size() > 0
                                    && requestedPage == CancelledPassesFragment.this.nextPage) {
                                // The list, hasMore and nextPage are changed in the callback
                                // itself; only the adapter refresh and scroll are posted to the
                                // main thread.
                                passes.addAll(newPasses);
                                CancelledPassesFragment.this.hasMore = hasMore;
                                // Example: with requestedPage 2 and a reported nextPage of 2, the
                                // field becomes 3, so the next click asks for page 3.
                                CancelledPassesFragment.this.nextPage = nextPage+1;
                                MainThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                        // Scrolls to the first newly appended row. For example,
                                        // with 10 rows before and 5 new ones, the count is 15 and
                                        // the target is index 10.
                                        recyclerView.smoothScrollToPosition(
                                                adapter.getItemCount() - newPasses.size());
                                    }
                                });
                            }
                        }
                    });
                    // Uses the captured value, not the field, so the request and the later
                    // comparison refer to the same page.
                    syncer.requestOrder("CANCELED", requestedPage);
                }
            });

            // Handles page 1. A non-empty result replaces any previous list, adapter and paging
            // state. An empty result leaves them untouched and only swaps the list for the
            // no-content view.
            final PassSyncer syncer = new PassSyncer(getActivity(), new PassesCallback() {
                @Override
                public void onPassesLoaded(final ArrayList<GetMyPasses> passes,
                                           boolean hasMore,
                                           int nextPage) {
                    if (passes.size() > 0) {
                        CancelledPassesFragment.this.passes = passes;
                        CancelledPassesFragment.this.hasMore = hasMore;
                        // The adapter is built from the response's own list, which becomes the
                        // passes field that load-more appends to.
                        CancelledPassesFragment.this.adapter = new PassAdapter(passes, getActivity());
                        CancelledPassesFragment.this.nextPage = nextPage + 1;

                        // Created in the callback but attached only inside the posted runnable,
                        // together with the adapter, so the RecyclerView gets both in one
                        // main-thread step.
                        final LinearLayoutManager layoutManager =
                                new LinearLayoutManager(CancelledPassesFragment.this.getActivity());

                        MainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                noContentView.setVisibility(View.GONE);

                                recyclerView.setLayoutManager(layoutManager);
                                recyclerView.setAdapter(CancelledPassesFragment.this.adapter);
                            }
                        });
                    } else {
                        MainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                // On an empty first page the list is hidden and hasMore stays
                                // false, so the load-more path cannot be reached by scrolling.
                                recyclerView.setVisibility(View.GONE);
                                noContentView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            });
            // Always starts at page 1 each time the view is created, independent of any earlier
            // nextPage value.
            syncer.requestOrder("CANCELED", 1);

        } catch(Exception e) {
            // Any failure while binding views or wiring listeners is only printed. Listeners and
            // the request after the failing step are then never set up.
            e.printStackTrace();
        }

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The view toggles on whether the cursor has rows. Zero rows shows the no-content text,
        // and any other count hides it.
        if (data.getCount() == 0)
            noContentView.setVisibility(View.VISIBLE);
        else
            noContentView.setVisibility(View.GONE);

        // This fragment never starts the loader.
        throw null;

    }

}
