/*
 * This activity lets the user pick either calendar days or one month, and hands the choice back to
 * its caller through setResult. onCreate reads the intent extras: display mode, preselected and
 * departure dates, prices, pickup and drop points. It tags the twelve month check boxes with
 * Calendar month numbers and sets up a ViewSwitcher that flips between the calendar page and the
 * month grid. A hidden RadioGroup drives that switch. setupCalendar configures the
 * CalendarPickerView with a selectability filter and one of two cell decorators, and setPricing
 * stores new prices and reruns it. refreshMonthBoxes, updateMonthEnabled and the two year buttons
 * enable the month boxes from today's date and the year shown, and the done button builds the
 * result extras from whichever page is active.
 */
package com.obretor.commuter.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;
import com.squareup.timessquare.CalendarCellDecorator;
import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarPickerView;
import com.squareup.timessquare.DayViewAdapter;

import app.social.login.BaseActivity;

import app.util.AppUtils;

import app.booking3.DateSearch;
import app.booking3.MapResultListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the checked-change listener for all twelve month boxes. Its fields are shared by the
 * month grid, the calendar filter and the decorators, so changing currentMonth, the yearView text
 * or calendarPrices affects more than one part of the screen.
 */
public class TimeSquare extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Assigned in onCreate before the first setupCalendar call; setupCalendar and the done button
     * both dereference it, so anything that triggers setupCalendar must run after that assignment.
     */
    private CalendarPickerView calendarPicker;
    /**
     * onCreate tags each box with its Calendar month number as a string, from "0" for January to
     * "11" for December, and refreshMonthBoxes compares those tags against the current and next
     * month.
     */
    CheckBox janCheckBox, febCheckBox, marCheckBox, aprCheckBox, mayCheckBox, junCheckBox, julCheckBox, augCheckBox, sepCheckBox, octCheckBox, novCheckBox, decCheckBox;
    /**
     * selectedMonth holds the text of the checked month box, monthResult joins it to the shown
     * year with a space, and monthPassResult joins them with a comma and space. For a box reading
     * Mar and a year view showing 2025 they become "Mar 2025" and "Mar, 2025". selectedDatesText
     * holds the chosen days as "dd MMM" entries separated by commas.
     */
    public String selectedMonth = "", monthResult = "", monthPassResult = "", selectedDatesText = "";
    /**
     * Filled from the picker when done is tapped on the calendar page, then sorted ascending so
     * that element 0 is the earliest day.
     */
    List<Date> selectedDates = new ArrayList<>();
    /**
     * Starts from the "dates" extra and is replaced by a one-element list on every tap.
     * setupCalendar passes it to withSelectedDates, so a rerun triggered by setPricing keeps the
     * last tapped day selected.
     */
    List<Date> preselectedDates = new ArrayList<>();
    /**
     * Set by onCheckedChanged: true when the box for the current month is checked, false when the
     * next month's box is checked. The done handler advances its calendar by one month only while
     * this is false.
     */
    Boolean nextYear = false;
    /**
     * Children are looked up by index, with child i taken as the box for month i, and
     * refreshMonthBoxes casts every child to CheckBox, so the layout must hold only the twelve
     * boxes in calendar order.
     */
    GridLayout monthLayout;
    /**
     * Captured once when the activity object is built; the three ints below are read from it at
     * that moment.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * Zero-based like every Calendar month, so January is 0 and December is 11. refreshMonthBoxes
     * rereads it from a fresh Calendar, and onCheckedChanged uses it to pick the partner box.
     */
    int currentMonth = calendar.get(Calendar.MONTH);
    int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
    /**
     * Never updated after construction, so every year comparison in the month logic is relative to
     * the year the activity was created in.
     */
    int currentYear = calendar.get(Calendar.YEAR);
    /**
     * Its text is parsed as an int wherever the year is needed, so it must always hold plain
     * digits; the year buttons and refreshMonthBoxes are what write it.
     */
    TextView yearView;
    ImageView incrButton, decrButton;
    /**
     * Intent extra that picks the starting page: 0 or 1 opens the calendar, any other value opens
     * the month grid.
     */
    int calendarView;
    /**
     * monthString is matched against box text to precheck a month; selectorString, when equal to
     * "Month Pass" or "Day Pass" ignoring case, forces the month or calendar page.
     */
    String monthString, selectorString;
    /**
     * Keys are two-digit month, two-digit day and four-digit year joined by slashes, as produced
     * by %tm/%td/%tY; for the 5th of March the key starts "03/05/". Values are the price text, or
     * "SOLD".
     */
    HashMap<String, String> calendarPrices = new HashMap<>();
    /**
     * 0 selects the priced mode, where past days are blocked and prices may be drawn. Any other
     * value only blocks Saturdays and Sundays.
     */
    int selectionMode;
    String denomination;
    /**
     * Built with no Looper argument while the activity object is created, so it posts to that
     * thread's looper; setPricing uses it to defer the calendar rebuild.
     */
    Handler handler = new Handler();
    /**
     * today is midnight of the current day and is used as the past-day cutoff. departureDate is
     * the first entry of "selected_departure_date", and days before it cannot be selected.
     */
    Date today, departureDate;

    /**
     * Stores the map reference as given and rebuilds the calendar 100 ms later on the handler's
     * thread. The rebuild is needed because setupCalendar passes the current map into a new
     * PriceCellDecorator. Exceptions from the rebuild are printed rather than thrown.
     */
    public void setPricing(String denomination, HashMap<String, String> calendarPrices) {
        this.denomination = denomination;
        this.calendarPrices = calendarPrices;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    setupCalendar();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);

    }

    /**
     * Called after the increment button changes the shown year Y. When Y is beyond next year, or
     * below the current year, every box is disabled and decr is enabled. The current year in
     * December opens at most December. The current year in any other month defers to
     * refreshMonthBoxes. Next year in December opens only January. For example, if today is in
     * June and incr moves Y to next year, the final branch disables all twelve boxes.
     */
    public void updateMonthEnabled() {
        if (Integer.parseInt(yearView.getText().toString()) > currentYear + 1) {
            decrButton.setEnabled(true);
            janCheckBox.setEnabled(false);
            febCheckBox.setEnabled(false);
            marCheckBox.setEnabled(false);
            aprCheckBox.setEnabled(false);
            mayCheckBox.setEnabled(false);
            junCheckBox.setEnabled(false);
            julCheckBox.setEnabled(false);
            augCheckBox.setEnabled(false);
            sepCheckBox.setEnabled(false);
            octCheckBox.setEnabled(false);
            novCheckBox.setEnabled(false);
            decCheckBox.setEnabled(false);
        } else if (Integer.parseInt(yearView.getText().toString()) == currentYear && currentMonth == Calendar.DECEMBER) {
            decrButton.setEnabled(false);
            if (currentDay > 15) {
                janCheckBox.setEnabled(false);
                febCheckBox.setEnabled(false);
                marCheckBox.setEnabled(false);
                aprCheckBox.setEnabled(false);
                mayCheckBox.setEnabled(false);
                junCheckBox.setEnabled(false);
                julCheckBox.setEnabled(false);
                augCheckBox.setEnabled(false);
                sepCheckBox.setEnabled(false);
                octCheckBox.setEnabled(false);
                novCheckBox.setEnabled(false);
                decCheckBox.setEnabled(false);
            } else {
                decrButton.setEnabled(false);
                janCheckBox.setEnabled(false);
                febCheckBox.setEnabled(false);
                marCheckBox.setEnabled(false);
                aprCheckBox.setEnabled(false);
                mayCheckBox.setEnabled(false);
                junCheckBox.setEnabled(false);
                julCheckBox.setEnabled(false);
                augCheckBox.setEnabled(false);
                sepCheckBox.setEnabled(false);
                octCheckBox.setEnabled(false);
                novCheckBox.setEnabled(false);
                decCheckBox.setEnabled(true);
            }
        } else if (Integer.parseInt(yearView.getText().toString()) == currentYear && currentMonth != Calendar.DECEMBER) {
            decrButton.setEnabled(false);
            refreshMonthBoxes();
        } else if (Integer.parseInt(yearView.getText().toString()) == currentYear + 1 && currentMonth == Calendar.DECEMBER) {
            if (currentDay > 15) {
                janCheckBox.setEnabled(true);
                febCheckBox.setEnabled(false);
                marCheckBox.setEnabled(false);
                aprCheckBox.setEnabled(false);
                mayCheckBox.setEnabled(false);
                junCheckBox.setEnabled(false);
                julCheckBox.setEnabled(false);
                augCheckBox.setEnabled(false);
                sepCheckBox.setEnabled(false);
                octCheckBox.setEnabled(false);
                novCheckBox.setEnabled(false);
                decCheckBox.setEnabled(false);
            } else {
                janCheckBox.setEnabled(true);
                febCheckBox.setEnabled(false);
                marCheckBox.setEnabled(false);
                aprCheckBox.setEnabled(false);
                mayCheckBox.setEnabled(false);
                junCheckBox.setEnabled(false);
                julCheckBox.setEnabled(false);
                augCheckBox.setEnabled(false);
                sepCheckBox.setEnabled(false);
                octCheckBox.setEnabled(false);
                novCheckBox.setEnabled(false);
                decCheckBox.setEnabled(false);
            }
            decrButton.setEnabled(true);
        } else {
            decrButton.setEnabled(true);
            janCheckBox.setEnabled(false);
            febCheckBox.setEnabled(false);
            marCheckBox.setEnabled(false);
            aprCheckBox.setEnabled(false);
            mayCheckBox.setEnabled(false);
            junCheckBox.setEnabled(false);
            julCheckBox.setEnabled(false);
            augCheckBox.setEnabled(false);
            sepCheckBox.setEnabled(false);
            octCheckBox.setEnabled(false);
            novCheckBox.setEnabled(false);
            decCheckBox.setEnabled(false);
        }
    }

    /**
     * Rereads today's month and day, sets the year view, refinds the boxes, then enables them by
     * comparing their tags with the current and next month numbers. It also writes currentMonth,
     * which onCheckedChanged depends on. Finally it checks the enabled box whose text matches
     * monthString. Checking that box fires onCheckedChanged, which can uncheck the other month of
     * the pair.
     */
    public void refreshMonthBoxes() {
        Calendar c = Calendar.getInstance();
        currentMonth = c.get(Calendar.MONTH);
        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

        // After the 15th of December only January can be picked, so the grid jumps to next year to
        // show it.
        if (currentMonth == Calendar.DECEMBER && dayOfMonth > 15) {
            yearView.setText(String.valueOf(currentYear + 1));
        } else {
            yearView.setText(String.valueOf(currentYear));
        }

        // Adding one month wraps December to January: with currentMonth 11 the calendar rolls over
        // and nextMonth becomes 0, so nextMonthStr is "0".
        c.add(Calendar.MONTH, 1);
        int nextMonth = c.get(Calendar.MONTH);
        // Tags are strings, so both month numbers are turned into strings for equals; a box
        // without a tag would throw at the first comparison.
        String currentMonthStr = String.valueOf(currentMonth);
        String nextMonthStr = String.valueOf(nextMonth);

        // These lookups return the same views that onCreate tagged, so the tags read below are the
        // month numbers set there.
        janCheckBox = (CheckBox) findViewById(R.id.Jan);
        febCheckBox = (CheckBox) findViewById(R.id.Feb);
        marCheckBox = (CheckBox) findViewById(R.id.Mar);
        aprCheckBox = (CheckBox) findViewById(R.id.Apr);
        mayCheckBox = (CheckBox) findViewById(R.id.May);
        junCheckBox = (CheckBox) findViewById(R.id.Jun);
        julCheckBox = (CheckBox) findViewById(R.id.Jul);
        augCheckBox = (CheckBox) findViewById(R.id.Aug);
        sepCheckBox = (CheckBox) findViewById(R.id.Sep);
        octCheckBox = (CheckBox) findViewById(R.id.Oct);
        novCheckBox = (CheckBox) findViewById(R.id.Nov);
        decCheckBox = (CheckBox) findViewById(R.id.Dec);

        String janTag = (String) janCheckBox.getTag();
        String febTag = (String) febCheckBox.getTag();
        String marTag = (String) marCheckBox.getTag();
        String aprTag = (String) aprCheckBox.getTag();
        String mayTag = (String) mayCheckBox.getTag();
        String junTag = (String) junCheckBox.getTag();
        String julTag = (String) julCheckBox.getTag();
        String augTag = (String) augCheckBox.getTag();
        String sepTag = (String) sepCheckBox.getTag();
        String octTag = (String) octCheckBox.getTag();
        String novTag = (String) novCheckBox.getTag();
        String decTag = (String) decCheckBox.getTag();

        // Up to the 15th the current and the next month are selectable, afterwards only the next one
        if (dayOfMonth <= 15) {
            // January is compared only with the current month in this branch, so up to the 15th it
            // opens only in January itself. For example, on the 10th in April the tags "3" and "4"
            // match, and only April and May are enabled.
            if (janTag.equals(currentMonthStr)) {
                janCheckBox.setEnabled(true);
            } else {
                janCheckBox.setEnabled(false);
            }

            if (febTag.equals(currentMonthStr) || febTag.equals(nextMonthStr)) {
                febCheckBox.setEnabled(true);
            } else {
                febCheckBox.setEnabled(false);
            }


            if (marTag.equals(currentMonthStr) || marTag.equals(nextMonthStr)) {
                marCheckBox.setEnabled(true);
            } else {
                marCheckBox.setEnabled(false);
            }

            if (aprTag.equals(currentMonthStr) || aprTag.equals(nextMonthStr)) {
                aprCheckBox.setEnabled(true);
            } else {
                aprCheckBox.setEnabled(false);
            }

            if (mayTag.equals(currentMonthStr) || mayTag.equals(nextMonthStr)) {
                mayCheckBox.setEnabled(true);
            } else {
                mayCheckBox.setEnabled(false);
            }

            if (junTag.equals(currentMonthStr) || junTag.equals(nextMonthStr)) {
                junCheckBox.setEnabled(true);
            } else {
                junCheckBox.setEnabled(false);
            }

            if (julTag.equals(currentMonthStr) || julTag.equals(nextMonthStr)) {
                julCheckBox.setEnabled(true);
            } else {
                julCheckBox.setEnabled(false);
            }

            if (augTag.equals(currentMonthStr) || augTag.equals(nextMonthStr)) {
                augCheckBox.setEnabled(true);
            } else {
                augCheckBox.setEnabled(false);
            }

            if (sepTag.equals(currentMonthStr) || sepTag.equals(nextMonthStr)) {
                sepCheckBox.setEnabled(true);
            } else {
                sepCheckBox.setEnabled(false);
            }

            if (octTag.equals(currentMonthStr) || octTag.equals(nextMonthStr)) {
                octCheckBox.setEnabled(true);
            } else {
                octCheckBox.setEnabled(false);
            }

            if (novTag.equals(currentMonthStr) || novTag.equals(nextMonthStr)) {
                novCheckBox.setEnabled(true);
            } else {
                novCheckBox.setEnabled(false);
            }

            if (decTag.equals(currentMonthStr) || decTag.equals(nextMonthStr)) {
                decCheckBox.setEnabled(true);
            } else {
                decCheckBox.setEnabled(false);
            }
        } else {
            // After the 15th of December only January opens, and decr is turned off because the
            // year view already shows next year.
            if (currentMonth == Calendar.DECEMBER) {
                janCheckBox.setEnabled(true);
                febCheckBox.setEnabled(false);
                marCheckBox.setEnabled(false);
                aprCheckBox.setEnabled(false);
                mayCheckBox.setEnabled(false);
                junCheckBox.setEnabled(false);
                julCheckBox.setEnabled(false);
                augCheckBox.setEnabled(false);
                sepCheckBox.setEnabled(false);
                octCheckBox.setEnabled(false);
                novCheckBox.setEnabled(false);
                decCheckBox.setEnabled(false);
                decrButton.setEnabled(false);
            } else {
                // January can only be the next month when today is in December, which is handled
                // above, so here it stays disabled. For example, on the 20th in April only the May
                // box, tagged "4", is enabled.
                if (janTag.equals(nextMonthStr)) {
                    janCheckBox.setEnabled(false);
                } else {
                    janCheckBox.setEnabled(false);
                }

                if (febTag.equals(nextMonthStr)) {
                    febCheckBox.setEnabled(true);
                } else {
                    febCheckBox.setEnabled(false);
                }

                if (marTag.equals(nextMonthStr)) {
                    marCheckBox.setEnabled(true);
                } else {
                    marCheckBox.setEnabled(false);
                }

                if (aprTag.equals(nextMonthStr)) {
                    aprCheckBox.setEnabled(true);
                } else {
                    aprCheckBox.setEnabled(false);
                }

                if (mayTag.equals(nextMonthStr)) {
                    mayCheckBox.setEnabled(true);
                } else {
                    mayCheckBox.setEnabled(false);
                }

                if (junTag.equals(nextMonthStr)) {
                    junCheckBox.setEnabled(true);
                } else {
                    junCheckBox.setEnabled(false);
                }

                if (julTag.equals(nextMonthStr)) {
                    julCheckBox.setEnabled(true);
                } else {
                    julCheckBox.setEnabled(false);
                }

                if (augTag.equals(nextMonthStr)) {
                    augCheckBox.setEnabled(true);
                } else {
                    augCheckBox.setEnabled(false);
                }

                if (sepTag.equals(nextMonthStr)) {
                    sepCheckBox.setEnabled(true);
                } else {
                    sepCheckBox.setEnabled(false);
                }

                if (octTag.equals(nextMonthStr)) {
                    octCheckBox.setEnabled(true);
                } else {
                    octCheckBox.setEnabled(false);
                }

                if (novTag.equals(nextMonthStr)) {
                    novCheckBox.setEnabled(true);
                } else {
                    novCheckBox.setEnabled(false);
                }

                if (decTag.equals(nextMonthStr)) {
                    decCheckBox.setEnabled(true);
                } else {
                    decCheckBox.setEnabled(false);
                }
            }
        }

        // Checks the enabled box whose trimmed text equals monthString ignoring case. A null
        // monthString simply matches nothing, and any exception from the scan, such as a child
        // that is not a CheckBox, is ignored.
        try {
            for (int i = 0; i < monthLayout.getChildCount(); i++) {
                CheckBox month = (CheckBox)
                        monthLayout.getChildAt(i);

                if (month.isEnabled()) {
                    if (month.getText() != null && !month.getText().toString().trim().equalsIgnoreCase("")) {
                        if (month.getText().toString().trim().equalsIgnoreCase(monthString)) {
                            month.setChecked(true);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide every view id looked up below; each one is dereferenced without
        // a null check.
        setContentView(R.layout.activity_date_month_picker);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = findViewById(R.id.toolbar_title);
        TextView toolbar_subtitle = findViewById(R.id.subtitle);
        // The base toolbar setup gets an empty title; the visible title is the separate TextView,
        // which is set later from the "type" extra.
        super.setupToolbar(toolbar, "");
        toolbar.setNavigationIcon(R.drawable.arrow_green);

        final ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.vs);

        final View calendarRef = findViewById(R.id.calendar);
        final View monthRef = findViewById(R.id.month);
        monthString = getIntent().getStringExtra("monthString");
        selectorString = getIntent().getStringExtra("selectorString");
        selectionMode = getIntent().getIntExtra("selectionMode", 0);
        calendarView = getIntent().getIntExtra("calendarView", 0);
        // type picks the title string: 1 to 4 map to the four resources below, and any other value
        // leaves the layout's default title.
        int type = getIntent().getIntExtra("type", 0);

        // Clearing the time fields makes today midnight, so the filter's before(today) test blocks
        // only earlier days and never a moment earlier today.
        Calendar minDate = Calendar.getInstance();
        minDate.setTime(new Date());
        minDate.set(Calendar.HOUR_OF_DAY, 0);
        minDate.set(Calendar.MINUTE, 0);
        minDate.set(Calendar.SECOND, 0);
        minDate.set(Calendar.MILLISECOND, 0);
        today = minDate.getTime();

        // A missing extra leaves the map null, and that choice matters later: null makes
        // setupCalendar use PlainCellDecorator and skip the empty-map test in the filter. A
        // present but empty map blocks every day in mode 0.
        if (getIntent().hasExtra("calendarPrice")) {
            calendarPrices = (HashMap) getIntent().getSerializableExtra("calendarPrice");
        } else {
            calendarPrices = null;
        }

        if (getIntent().hasExtra("denomination")) {
            denomination = getIntent().getStringExtra("denomination");
        } else {
            denomination = null;
        }

        // pickup and drop default to empty strings, so the date search below runs only when both
        // were actually sent.
        String pickup = "";
        if (getIntent().hasExtra("pickup")) {
            pickup = getIntent().getStringExtra("pickup");
        }

        String drop = "";
        if (getIntent().hasExtra("drop")) {
            drop = getIntent().getStringExtra("drop");
        }

        // The 0 defaults are never used because each LatLng is built only when both of its
        // coordinates are present.
        LatLng fromLatLng = null, toLatLng = null;
        if (getIntent().hasExtra("fromLat") && getIntent().hasExtra("fromLng")) {
            fromLatLng = new LatLng(getIntent().getDoubleExtra("fromLat", 0), getIntent().getDoubleExtra("fromLng", 0));
        }

        if (getIntent().hasExtra("toLat") && getIntent().hasExtra("toLng")) {
            toLatLng = new LatLng(getIntent().getDoubleExtra("toLat", 0), getIntent().getDoubleExtra("toLng", 0));
        }

        // The search starts only when both names and both points are present, and it runs inside
        // the header callback so that AppController already holds the fetched headers when
        // DateSearch starts. The activity is passed as both DateSearch arguments.
        if (!pickup.equalsIgnoreCase("") && !drop.equalsIgnoreCase("") && fromLatLng != null && toLatLng != null) {
            final String pickupName = pickup;
            final String dropName = drop;
            final LatLng fromPoint = fromLatLng;
            final LatLng toPoint = toLatLng;
            AppUtils.fetchCountryHeaders(this, new MapResultListener() {
                @Override
                public void onMapResult(HashMap<String, String> headerValues) {
                    AppController.getInstance().setHeaders(headerValues);
                    new DateSearch(TimeSquare.this, TimeSquare.this).searchDates(pickupName, dropName, fromPoint, toPoint);
                }
            });
        }

        // Each tag is set before the listener is attached, because onCheckedChanged parses the tag
        // as an int as soon as a box changes.
        janCheckBox = (CheckBox) findViewById(R.id.Jan);
        janCheckBox.setTag("0");
        janCheckBox.setOnCheckedChangeListener(this);

        febCheckBox = (CheckBox) findViewById(R.id.Feb);
        febCheckBox.setTag("1");
        febCheckBox.setOnCheckedChangeListener(this);

        marCheckBox = (CheckBox) findViewById(R.id.Mar);
        marCheckBox.setTag("2");
        marCheckBox.setOnCheckedChangeListener(this);

        aprCheckBox = (CheckBox) findViewById(R.id.Apr);
        aprCheckBox.setTag("3");
        aprCheckBox.setOnCheckedChangeListener(this);

        mayCheckBox = (CheckBox) findViewById(R.id.May);
        mayCheckBox.setTag("4");
        mayCheckBox.setOnCheckedChangeListener(this);

        junCheckBox = (CheckBox) findViewById(R.id.Jun);
        junCheckBox.setTag("5");
        junCheckBox.setOnCheckedChangeListener(this);

        julCheckBox = (CheckBox) findViewById(R.id.Jul);
        julCheckBox.setTag("6");
        julCheckBox.setOnCheckedChangeListener(this);

        augCheckBox = (CheckBox) findViewById(R.id.Aug);
        augCheckBox.setTag("7");
        augCheckBox.setOnCheckedChangeListener(this);

        sepCheckBox = (CheckBox) findViewById(R.id.Sep);
        sepCheckBox.setTag("8");
        sepCheckBox.setOnCheckedChangeListener(this);

        octCheckBox = (CheckBox) findViewById(R.id.Oct);
        octCheckBox.setTag("9");
        octCheckBox.setOnCheckedChangeListener(this);

        novCheckBox = (CheckBox) findViewById(R.id.Nov);
        novCheckBox.setTag("10");
        novCheckBox.setOnCheckedChangeListener(this);

        decCheckBox = (CheckBox) findViewById(R.id.Dec);
        decCheckBox.setTag("11");
        decCheckBox.setOnCheckedChangeListener(this);

        monthLayout = (GridLayout) findViewById(R.id.monthLayout);
        final RadioButton oneWayButton = (RadioButton) findViewById(R.id.one_way);
        final RadioButton roundTripButton = (RadioButton) findViewById(R.id.round_trip);
        yearView = (TextView) findViewById(R.id.year);
        // The next year's number and today's month are captured here for the Month Pass precheck
        // further down.
        Calendar c = Calendar.getInstance();
        final String nextYearInStr = String.valueOf(c.get(Calendar.YEAR) + 1);
        int monthOfYear = c.get(Calendar.MONTH);
        final RadioGroup group = (RadioGroup) findViewById(R.id.group);
        calendarPicker = findViewById(R.id.calendar_view);

        Intent intent = getIntent();
        try {
            // The casts are unchecked. An extra of another type throws inside this try, leaving
            // preselectedDates at its previous value and the subtitle untouched.
            preselectedDates = (List<Date>) intent.getSerializableExtra("dates");
            List<Date> selectedDepartureDate = (List<Date>) intent.getSerializableExtra("selected_departure_date");
            // Only the first departure date is used; an empty list throws here, and the exception
            // is caught below.
            departureDate = selectedDepartureDate != null ? selectedDepartureDate.get(0) : null;
            if (departureDate != null) {
                // The subtitle reads weekday, day and month in the form "Wed, 05 Mar" after the
                // selected_dep_date text.
                String day = (String) DateFormat.format("dd", departureDate);
                String monthName = (String) DateFormat.format("MMM", departureDate);
                String dayName = (String) DateFormat.format("EEE", departureDate);
                String subTitle = dayName + ", " + day + " " + monthName;
                toolbar_subtitle.setVisibility(View.VISIBLE);
                try {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Margins here are in pixels; they push the title down to make room for the
                    // subtitle line.
                    params.setMargins(0, 20, 0, 5);
                    title.setLayoutParams(params);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                toolbar_subtitle.setText(getResources().getString(R.string.selected_dep_date) + subTitle);
            } else {
                toolbar_subtitle.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The radio group is never shown; the code checks its buttons to switch pages and reads
        // them in the done handler to tell which page is active.
        group.setVisibility(View.GONE);

        if (type == 1) {
            title.setText(R.string.select_booking_date);
        } else if (type == 2) {
            title.setText(R.string.select_booking_dates);
        } else if (type == 3) {
            title.setText(R.string.select_commuter_booking_date);
        } else if (type == 4) {
            title.setText(R.string.select_month);
        }

        // Runs after calendarPicker, today, departureDate, calendarPrices and preselectedDates are
        // all set, since the filter and decorators read them.
        setupCalendar();
        // ViewSwitcher has two children and showNext or showPrevious cycle between them, so each
        // call is guarded by the current view to avoid flipping away from the page that was asked
        // for.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup checkedGroup, int checkedId) {
                if (checkedId == R.id.one_way) {
                    if (switcher.getCurrentView() != calendarRef) {
                        switcher.showPrevious();
                    }
                } else if (checkedId == R.id.round_trip) {
                    if (switcher.getCurrentView() != monthRef) {
                        switcher.showNext();
                    }
                }
            }
        });

        // The listener is attached first so that this check actually switches to the page chosen
        // by calendarView.
        if (calendarView == 1 || calendarView == 0) {
            group.check(R.id.one_way);
        } else {
            group.check(R.id.round_trip);
        }

        // Keeps only the most recent tap; unselecting is ignored, so the list can still hold a day
        // the user has since unselected.
        calendarPicker.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(final Date date) {
                preselectedDates = new ArrayList<>();
                preselectedDates.add(date);
            }

            @Override
            public void onDateUnselected(Date date) {
            }
        });

        // The done button reads whichever page's radio button is checked: calendar days for
        // one_way, a month for round_trip.
        findViewById(R.id.dn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (oneWayButton.isChecked()) {
                        // After the loop, selectedDatesText holds the days as "dd MMM" joined by
                        // commas with no trailing comma, for example "05 Mar,07 Mar" for two
                        // dates.
                        selectedDates = calendarPicker.getSelectedDates();
                        Collections.sort(selectedDates);
                        StringBuilder datesText = new StringBuilder();
                        for (Date date : selectedDates) {
                            String day = (String) DateFormat.format("dd", date);
                            String monthName = (String) DateFormat.format("MMM", date);
                            datesText.append(day).append(" ").append(monthName).append(",");
                            TimeSquare.this.selectedDatesText = datesText.toString();
                            TimeSquare.this.selectedDatesText = selectedDatesText.substring(0, selectedDatesText.length() - 1);
                        }

                        // The analytics event is sent to Firebase and to AppController's cleverTap
                        // field on every tap, before the empty-selection check.
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(TimeSquare.this);
                        mFirebaseAnalytics.logEvent(getString(R.string.analytics_change_date_done), null);
                        AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_change_date_done));
                        if (selectedDates != null && selectedDates.size() > 0) {
                            // The price lookup uses the same key format as PriceCellDecorator,
                            // built from the earliest selected day; a day without an entry, or a
                            // null map, gives an empty price.
                            String key = String.format("%tm/%td/%tY", selectedDates.get(0), selectedDates.get(0), selectedDates.get(0));
                            String price = (calendarPrices != null && calendarPrices.containsKey(key)) ? calendarPrices.get(key) : "";
                            // The launching intent is reused as the result, so its incoming extras
                            // go back with it and "dates" is overwritten with the new selection.
                            Intent data = getIntent();
                            data.getExtras();
                            data.putExtra("dates", (Serializable) selectedDates);
                            data.putExtra("day_checked", oneWayButton.isChecked());
                            data.putExtra("price", price);
                            setResult(RESULT_OK, data);
                            finish();
                        } else {
                            Toast.makeText(TimeSquare.this, getResources().getString(R.string.calendar_date_empty_error), Toast.LENGTH_SHORT).show();
                        }
                        if (selectedDates.size() > 1) {
                            selectedDates.remove(1);
                        }
                    }

                    // The boxes are read from January to December and each checked one overwrites
                    // selectedMonth, so the latest month in that order wins. If none is checked,
                    // the field keeps its earlier value.
                    if (roundTripButton.isChecked()) {
                        StringBuilder postDate = new StringBuilder();
                        if (janCheckBox.isChecked()) {
                            selectedMonth = janCheckBox.getText().toString();
                        }

                        if (febCheckBox.isChecked()) {
                            selectedMonth = febCheckBox.getText().toString();
                        }

                        if (marCheckBox.isChecked()) {
                            selectedMonth = marCheckBox.getText().toString();
                        }

                        if (aprCheckBox.isChecked()) {
                            selectedMonth = aprCheckBox.getText().toString();
                        }

                        if (mayCheckBox.isChecked()) {
                            selectedMonth = mayCheckBox.getText().toString();
                        }

                        if (junCheckBox.isChecked()) {
                            selectedMonth = junCheckBox.getText().toString();
                        }

                        if (julCheckBox.isChecked()) {
                            selectedMonth = julCheckBox.getText().toString();
                        }

                        if (augCheckBox.isChecked()) {
                            selectedMonth = augCheckBox.getText().toString();
                        }

                        if (sepCheckBox.isChecked()) {
                            selectedMonth = sepCheckBox.getText().toString();
                        }

                        if (octCheckBox.isChecked()) {
                            selectedMonth = octCheckBox.getText().toString();
                        }

                        if (novCheckBox.isChecked()) {
                            selectedMonth = novCheckBox.getText().toString();
                        }

                        if (decCheckBox.isChecked()) {
                            selectedMonth = decCheckBox.getText().toString();
                        }

                        // c starts at today and moves one month ahead unless the current month's
                        // box set nextYear to true. Only its month name goes into "postedMonth",
                        // and the year comes from yearView. For example, today in May with June
                        // checked gives "June," followed by the shown year, while checking May
                        // gives "May,".
                        Calendar c = Calendar.getInstance();
                        int yearPost = Integer.parseInt(yearView.getText().toString());
                        if (!nextYear) {
                            if (c.get(Calendar.MONTH) == Calendar.DECEMBER) {
                                c.add(Calendar.YEAR, 1);
                                c.set(Calendar.MONTH, Calendar.JANUARY);
                            } else {
                                c.add(Calendar.MONTH, 1);
                            }
                        }

                        // The result strings change only when a month was chosen; otherwise they
                        // keep earlier values, which the check below tests.
                        if (!selectedMonth.equalsIgnoreCase("")) {
                            monthResult = postDate.append(selectedMonth).append(" ").append(yearPost).toString();
                            monthPassResult = selectedMonth + ", " + yearPost;
                        }

                        if (monthResult == null || monthResult.equalsIgnoreCase("") || monthPassResult == null || monthPassResult.equalsIgnoreCase("")) {
                            Toast.makeText(TimeSquare.this, getResources().getString(R.string.calendar_month_empty_error), Toast.LENGTH_SHORT).show();
                        } else {
                            // postedMonth uses the English long month name, so it does not depend
                            // on the device locale.
                            Intent data = getIntent();
                            data.putExtra("month", monthResult);
                            data.putExtra("monthPass", monthPassResult);
                            data.putExtra("postedMonth", c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + "," + yearPost);
                            data.putExtra("month_checked", roundTripButton.isChecked());
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The year buttons are bound before refreshMonthBoxes runs because its December branch
        // disables decrButton.
        yearView.setGravity(Gravity.CENTER);
        decrButton = (ImageView) findViewById(R.id.decr);
        incrButton = (ImageView) findViewById(R.id.incr);

        refreshMonthBoxes();
        // The Month Pass path switches to the month page directly and then checks round_trip. The
        // group listener it fires finds the month page already showing and does nothing.
        if (selectorString != null && selectorString.equalsIgnoreCase("Month Pass")) {
            if (switcher.getCurrentView() != monthRef) {
                switcher.showNext();

                roundTripButton.setChecked(true);

                // This precheck compares box text with monthString case-sensitively, while
                // refreshMonthBoxes ignores case. January is handled only in January or December.
                // In December the requested January belongs to next year, so the year view is
                // moved forward and only January is opened before it is checked.
                if (monthString != null && !monthString.equalsIgnoreCase("")) {
                    if (janCheckBox.getText().toString().equals(monthString)) {
                        if (monthOfYear == 0) {
                            janCheckBox.setChecked(true);
                        } else if (monthOfYear == 11) {
                            yearView.setText(nextYearInStr);
                            yearView.setGravity(Gravity.CENTER);
                            if (currentDay > 15) {
                                janCheckBox.setEnabled(true);
                                febCheckBox.setEnabled(false);
                                marCheckBox.setEnabled(false);
                                aprCheckBox.setEnabled(false);
                                mayCheckBox.setEnabled(false);
                                junCheckBox.setEnabled(false);
                                julCheckBox.setEnabled(false);
                                augCheckBox.setEnabled(false);
                                sepCheckBox.setEnabled(false);
                                octCheckBox.setEnabled(false);
                                novCheckBox.setEnabled(false);
                                decCheckBox.setEnabled(false);
                            } else {
                                janCheckBox.setEnabled(true);
                                febCheckBox.setEnabled(false);
                                marCheckBox.setEnabled(false);
                                aprCheckBox.setEnabled(false);
                                mayCheckBox.setEnabled(false);
                                junCheckBox.setEnabled(false);
                                julCheckBox.setEnabled(false);
                                augCheckBox.setEnabled(false);
                                sepCheckBox.setEnabled(false);
                                octCheckBox.setEnabled(false);
                                novCheckBox.setEnabled(false);
                                decCheckBox.setEnabled(false);
                            }
                            janCheckBox.setChecked(true);
                        }
                    } else if (febCheckBox.getText().toString().equals(monthString)) {
                        febCheckBox.setChecked(true);
                    } else if (marCheckBox.getText().toString().equals(monthString)) {
                        marCheckBox.setChecked(true);
                    } else if (aprCheckBox.getText().toString().equals(monthString)) {
                        aprCheckBox.setChecked(true);
                    } else if (mayCheckBox.getText().toString().equals(monthString)) {
                        mayCheckBox.setChecked(true);
                    } else if (junCheckBox.getText().toString().equals(monthString)) {
                        junCheckBox.setChecked(true);
                    } else if (julCheckBox.getText().toString().equals(monthString)) {
                        julCheckBox.setChecked(true);
                    } else if (augCheckBox.getText().toString().equals(monthString)) {
                        augCheckBox.setChecked(true);
                    } else if (sepCheckBox.getText().toString().equals(monthString)) {
                        sepCheckBox.setChecked(true);
                    } else if (octCheckBox.getText().toString().equals(monthString)) {
                        octCheckBox.setChecked(true);
                    } else if (novCheckBox.getText().toString().equals(monthString)) {
                        novCheckBox.setChecked(true);
                    } else if (decCheckBox.getText().toString().equals(monthString)) {
                        decCheckBox.setChecked(true);
                    }
                }
            }
        } else if (selectorString != null && selectorString.equalsIgnoreCase("Day Pass")) {
            if (switcher.getCurrentView() != calendarRef) {
                switcher.showPrevious();
            }
        }

        // decr starts disabled because the grid opens at the earliest year the user can pick from.
        decrButton.setEnabled(false);
        // Adds one to the shown year and clears every box before recomputing which boxes are
        // enabled. Each uncheck fires onCheckedChanged with isChecked false, which matches none of
        // its branches.
        incrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int val = Integer.valueOf(yearView.getText().toString()) + 1;
                String year = String.valueOf(val);
                yearView.setText(year);
                janCheckBox.setChecked(false);
                febCheckBox.setChecked(false);
                marCheckBox.setChecked(false);
                aprCheckBox.setChecked(false);
                mayCheckBox.setChecked(false);
                junCheckBox.setChecked(false);
                julCheckBox.setChecked(false);
                augCheckBox.setChecked(false);
                sepCheckBox.setChecked(false);
                octCheckBox.setChecked(false);
                novCheckBox.setChecked(false);
                decCheckBox.setChecked(false);
                updateMonthEnabled();
            }
        });

        // Subtracts one from the shown year, clears the boxes and repeats the enable cases here,
        // with a different first condition from updateMonthEnabled. For example, with today in
        // June, stepping back from two years ahead to next year disables every box. Stepping back
        // to the current year calls refreshMonthBoxes.
        decrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int val = Integer.valueOf(yearView.getText().toString()) - 1;
                String year = String.valueOf(val);
                yearView.setText(year);
                janCheckBox.setChecked(false);
                febCheckBox.setChecked(false);
                marCheckBox.setChecked(false);
                aprCheckBox.setChecked(false);
                mayCheckBox.setChecked(false);
                junCheckBox.setChecked(false);
                julCheckBox.setChecked(false);
                augCheckBox.setChecked(false);
                sepCheckBox.setChecked(false);
                octCheckBox.setChecked(false);
                novCheckBox.setChecked(false);
                decCheckBox.setChecked(false);
                int yearPost = Integer.parseInt(yearView.getText().toString());
                if (yearPost > currentYear && currentMonth != Calendar.DECEMBER) {
                    decrButton.setEnabled(true);
                    janCheckBox.setEnabled(false);
                    febCheckBox.setEnabled(false);
                    marCheckBox.setEnabled(false);
                    aprCheckBox.setEnabled(false);
                    mayCheckBox.setEnabled(false);
                    junCheckBox.setEnabled(false);
                    julCheckBox.setEnabled(false);
                    augCheckBox.setEnabled(false);
                    sepCheckBox.setEnabled(false);
                    octCheckBox.setEnabled(false);
                    novCheckBox.setEnabled(false);
                    decCheckBox.setEnabled(false);
                } else if (Integer.parseInt(yearView.getText().toString()) == currentYear && currentMonth == Calendar.DECEMBER) {
                    decrButton.setEnabled(false);
                    if (currentDay > 15) {
                        janCheckBox.setEnabled(false);
                        febCheckBox.setEnabled(false);
                        marCheckBox.setEnabled(false);
                        aprCheckBox.setEnabled(false);
                        mayCheckBox.setEnabled(false);
                        junCheckBox.setEnabled(false);
                        julCheckBox.setEnabled(false);
                        augCheckBox.setEnabled(false);
                        sepCheckBox.setEnabled(false);
                        octCheckBox.setEnabled(false);
                        novCheckBox.setEnabled(false);
                        decCheckBox.setEnabled(false);
                    } else {
                        decrButton.setEnabled(false);
                        janCheckBox.setEnabled(false);
                        febCheckBox.setEnabled(false);
                        marCheckBox.setEnabled(false);
                        aprCheckBox.setEnabled(false);
                        mayCheckBox.setEnabled(false);
                        junCheckBox.setEnabled(false);
                        julCheckBox.setEnabled(false);
                        augCheckBox.setEnabled(false);
                        sepCheckBox.setEnabled(false);
                        octCheckBox.setEnabled(false);
                        novCheckBox.setEnabled(false);
                        decCheckBox.setEnabled(true);
                    }
                } else if (Integer.parseInt(yearView.getText().toString()) == currentYear && currentMonth != Calendar.DECEMBER) {
                    // refreshMonthBoxes re-enables months from today's date and rewrites the year
                    // view, which is the current year here unless it is past mid-December.
                    decrButton.setEnabled(false);
                    refreshMonthBoxes();
                } else if (Integer.parseInt(yearView.getText().toString()) == currentYear + 1 && currentMonth == Calendar.DECEMBER) {
                    // Back at next year in December, only January is open. decr stays on up to the
                    // 15th, while December of the current year is still selectable.
                    decrButton.setEnabled(currentDay <= 15);
                    if (currentDay > 15) {
                        janCheckBox.setEnabled(true);
                        febCheckBox.setEnabled(false);
                        marCheckBox.setEnabled(false);
                        aprCheckBox.setEnabled(false);
                        mayCheckBox.setEnabled(false);
                        junCheckBox.setEnabled(false);
                        julCheckBox.setEnabled(false);
                        augCheckBox.setEnabled(false);
                        sepCheckBox.setEnabled(false);
                        octCheckBox.setEnabled(false);
                        novCheckBox.setEnabled(false);
                        decCheckBox.setEnabled(false);
                    } else {
                        janCheckBox.setEnabled(true);
                        febCheckBox.setEnabled(false);
                        marCheckBox.setEnabled(false);
                        aprCheckBox.setEnabled(false);
                        mayCheckBox.setEnabled(false);
                        junCheckBox.setEnabled(false);
                        julCheckBox.setEnabled(false);
                        augCheckBox.setEnabled(false);
                        sepCheckBox.setEnabled(false);
                        octCheckBox.setEnabled(false);
                        novCheckBox.setEnabled(false);
                        decCheckBox.setEnabled(false);
                    }

                } else {
                    // Reached for next year outside December and two or more years ahead in
                    // December, among other cases; every box is disabled and decr stays available.
                    decrButton.setEnabled(true);
                    janCheckBox.setEnabled(false);
                    febCheckBox.setEnabled(false);
                    marCheckBox.setEnabled(false);
                    aprCheckBox.setEnabled(false);
                    mayCheckBox.setEnabled(false);
                    junCheckBox.setEnabled(false);
                    julCheckBox.setEnabled(false);
                    augCheckBox.setEnabled(false);
                    sepCheckBox.setEnabled(false);
                    octCheckBox.setEnabled(false);
                    novCheckBox.setEnabled(false);
                    decCheckBox.setEnabled(false);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets up the picker for the range from one day before now to one year ahead, installs the
     * selectability filter and a decorator, then initializes the view. The last init uses SINGLE
     * mode with preselectedDates when that list is non-null, so it decides the final mode and
     * selection. Exceptions are printed, which leaves the picker in whatever state it had reached.
     */
    void setupCalendar() {
        try {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.YEAR, 1);
            Calendar preCal = Calendar.getInstance();
            preCal.add(Calendar.DATE, -1);

            calendarPicker.invalidate();
            calendarPicker.setOnInvalidDateSelectedListener(null);
            // In either mode, days before departureDate are blocked first. A nonzero mode then
            // blocks only weekends. Mode 0 blocks days before today and blocks every day when the
            // price map exists but is empty. With mode 0 and a null map, every day from today
            // onward is selectable.
            calendarPicker.setDateSelectableFilter(new CalendarPickerView.DateSelectableFilter() {
                @Override
                public boolean isDateSelectable(Date date) {

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    int dow = cal.get(Calendar.DAY_OF_WEEK);
                    if (departureDate != null && date.before(departureDate)) {
                        return false;
                    }

                    if (selectionMode != 0) {
                        if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) {
                            return false;
                        }
                    } else {
                        if (date.before(today)) {
                            return false;
                        }

                        if (calendarPrices != null && calendarPrices.size() == 0) {
                            return false;
                        }
                    }

                    return true;
                }
            });

            // Prices are drawn only in mode 0 with a non-null map. The decorator receives the map
            // reference current at this moment, which is why setPricing calls this method again.
            if (selectionMode == 0 && calendarPrices != null) {
                calendarPicker.setCustomDayView(new DayTextViewAdapter());
                calendarPicker.setDecorators(
                        Arrays.asList(
                                (CalendarCellDecorator) new PriceCellDecorator(selectionMode, denomination, calendarPrices)));
            } else {
                calendarPicker.setCustomDayView(new DayTextViewAdapter());
                calendarPicker.setDecorators(Arrays.asList((CalendarCellDecorator) new PlainCellDecorator()));
            }

            calendarPicker.init(preCal.getTime(), c.getTime())
                    .inMode(CalendarPickerView.SelectionMode.MULTIPLE);
            try {
                if (preselectedDates != null) {
                    calendarPicker.init(preCal.getTime(), c.getTime())
                            .inMode(selectionMode == 0 ? CalendarPickerView.SelectionMode.SINGLE
                                    : CalendarPickerView.SelectionMode.SINGLE).withSelectedDates(preselectedDates);
                } else {
                    calendarPicker.init(preCal.getTime(), c.getTime())
                            .inMode(CalendarPickerView.SelectionMode.SINGLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The tag holds the Calendar month number, so id compares directly with currentMonth.
        int id = Integer.parseInt(compoundButton.getTag().toString());
        try {
            // Keeps the current and next months from both being checked and records which one was
            // chosen in nextYear. For example, with currentMonth 3 (April), checking tag "4" sets
            // nextYear false and unchecks child 3. Checking tag "3" sets it true and unchecks
            // child 4. The nested uncheck re-enters this method with isChecked false, which
            // matches no branch.
            if (currentMonth == Calendar.DECEMBER && id == Calendar.JANUARY && isChecked) {
                nextYear = false;
                CheckBox month = (CheckBox) monthLayout.getChildAt(Calendar.JANUARY);
                int monthSelected = Integer.parseInt(String.valueOf(month.getTag()));
                if (currentMonth == monthSelected) {
                    if (month.isChecked()) {
                        month.setChecked(false);
                    }
                }
            } else if (id == (currentMonth + 1) && isChecked) {
                nextYear = false;
                CheckBox month = (CheckBox) monthLayout.getChildAt(currentMonth);
                int monthSelected = Integer.parseInt(String.valueOf(month.getTag()));
                if (currentMonth == monthSelected) {
                    if (month.isChecked()) {
                        month.setChecked(false);
                    }
                }
            } else if (id == currentMonth && isChecked) {
                nextYear = true;
                CheckBox month = (CheckBox) monthLayout.getChildAt(currentMonth + 1);
                int monthSelected = Integer.parseInt(String.valueOf(month.getTag()));
                if (currentMonth + 1 == monthSelected) {
                    if (month.isChecked()) {
                        month.setChecked(false);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Supplies the day view for each calendar cell: one themed TextView that is registered as the
     * cell's day-of-month view, which the decorators then restyle.
     */
    class DayTextViewAdapter implements DayViewAdapter {

        @Override
        public void makeCellView(CalendarCellView cellView) {
            final TextView tv = new TextView(
                    new androidx.appcompat.view.ContextThemeWrapper(
                            cellView.getContext(), R.style.CalendarCell_CalendarDate));
            // Duplicating the parent's state lets the text view follow the cell's selected and
            // enabled states in its style.
            tv.setDuplicateParentStateEnabled(true);
            cellView.addView(tv);
            cellView.setDayOfMonthTextView(tv);
        }
    }

    /**
     * Styles cells without prices. Selected days are bold white on price_green and other selectable days
     * are dark on transparent. Unselectable cells get calendar_disabled, and cells that are not
     * enabled get transparent text.
     */
    class PlainCellDecorator implements CalendarCellDecorator {
        /**
         * date.getDate() gives the day of the month from 1 to 31 in the local time zone. Cells
         * that are not enabled keep their text but get transparent text color, and an exception in
         * one cell is printed without stopping the others.
         */
        @Override
        public void decorate(CalendarCellView cellView, Date date) {

            try {
                String dayString = Integer.toString(date.getDate());

                if (cellView.isEnabled()) {
                    if (cellView.isSelectable()) {
                        SpannableString dateText = new SpannableString(dayString);
                        if (cellView.isSelected()) {
                            cellView.getDayOfMonthTextView().setTextColor(getResources().getColor(R.color.white));
                            cellView.setBackgroundColor(getResources().getColor(R.color.price_green));
                            cellView.getDayOfMonthTextView().setTypeface(Typeface.DEFAULT_BOLD);
                            cellView.getDayOfMonthTextView().setText(dateText);
                        } else {
                            cellView.setBackgroundColor(getResources().getColor(R.color.transparent));
                            cellView.getDayOfMonthTextView().setTextColor(getResources().getColor(R.color.color_323232));
                            cellView.getDayOfMonthTextView().setTypeface(Typeface.SERIF);
                            cellView.getDayOfMonthTextView().setText(dateText);
                        }
                    } else {
                        cellView.getDayOfMonthTextView().setText(dayString);
                        cellView.setBackgroundColor(getResources().getColor(R.color.calendar_disabled));
                        cellView.getDayOfMonthTextView().setTypeface(Typeface.SERIF);
                        cellView.getDayOfMonthTextView().setTextColor(getResources().getColor(R.color.calendar_date));
                    }
                } else {
                    cellView.setBackgroundColor(getResources().getColor(R.color.transparent));
                    cellView.getDayOfMonthTextView().setTypeface(Typeface.SERIF);
                    cellView.getDayOfMonthTextView().setTextColor(getResources().getColor(R.color.transparent));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws each cell as two lines, the day number and a price, using the denomination, price map
     * and mode captured when setupCalendar created it.
     */
    class PriceCellDecorator implements CalendarCellDecorator {
        String denomination;
        HashMap<String, String> prices;
        int selectionMode;

        PriceCellDecorator(int selectionMode, String denomination, HashMap<String, String> prices) {
            this.selectionMode = selectionMode;
            this.denomination = denomination;
            this.prices = prices;
        }

        @Override
        public void decorate(CalendarCellView cellView, Date date) {

            try {
                // Same key format as the done handler; for the 5th of March the key starts
                // "03/05/" followed by the four-digit year.
                String key = String.format("%tm/%td/%tY", date, date, date);
                String dayString = Integer.toString(date.getDate());
                // "$00" is a placeholder that keeps all cells the same height; it is hidden below
                SpannableString dateText = new SpannableString(dayString + "\n$00");
                // The placeholder line starts out white; the last step of this method turns it
                // transparent wherever it is still shown.
                dateText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), dayString.length(), dateText.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Setting the placeholder first means any cell not given a price below still has
                // two lines of text.
                cellView.getDayOfMonthTextView().setText(dateText);

                // Priced styling applies only when the map has this day's key and the day is selectable. The
                // branches below only set colors and typeface, so the placeholder text stays.
                if (prices != null && prices.containsKey(key) && cellView.isSelectable()) {
                    // "SOLD", compared ignoring case, is shown as is; any other value gets the
                    // denomination in front, so denomination "$" and price "12" display "$12".
                    String price = prices.get(key);
                    String priceText = price.equalsIgnoreCase("SOLD") ? price : denomination + price;
                    dateText = new SpannableString(dayString + "\n" + priceText);
                    if (cellView.isSelected()) {
                        cellView.setBackgroundColor(getResources().getColor(R.color.price_green));
                        cellView.getDayOfMonthTextView().setTextColor(getResources().getColor(R.color.white));
                        cellView.getDayOfMonthTextView().setTypeface(Typeface.DEFAULT_BOLD);
                        // A selected priced day gets a green background with the day at 0.9 size
                        // and the price at 0.7. The price is white, or price_red for SOLD.
                        dateText.setSpan(new RelativeSizeSpan(0.9f), 0, dayString.length(),
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                        dateText.setSpan(new RelativeSizeSpan(0.7f), dayString.length(), dateText.length(),
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                        dateText.setSpan(new ForegroundColorSpan((price.equalsIgnoreCase("SOLD") ? getResources().getColor(R.color.price_red) : getResources().getColor(R.color.white))), dayString.length(), dateText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        cellView.getDayOfMonthTextView().setText(dateText);
                    } else {
                        // An unselected priced day keeps a transparent background, with the price
                        // at 0.7 size in green, or in red for SOLD.
                        cellView.setBackgroundColor(getResources().getColor(R.color.transparent));
                        cellView.getDayOfMonthTextView().setTextColor(getResources().getColor(R.color.color_323232));
                        cellView.getDayOfMonthTextView().setTypeface(Typeface.SERIF);
                        dateText.setSpan(new RelativeSizeSpan(0.7f), dayString.length(), dateText.length(),
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                        dateText.setSpan(new ForegroundColorSpan((price.equalsIgnoreCase("SOLD") ? getResources().getColor(R.color.price_red) : getResources().getColor(R.color.price_green))), dayString.length(), dateText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        cellView.getDayOfMonthTextView().setText(dateText);
                    }
                } else if (selectionMode != 0 && cellView.isSelectable()) {
                    if (cellView.isSelected()) {
                        cellView.getDayOfMonthTextView().setTextColor(getResources().getColor(R.color.white));
                        cellView.setBackgroundColor(getResources().getColor(R.color.price_green));
                        cellView.getDayOfMonthTextView().setTypeface(Typeface.DEFAULT_BOLD);
                    } else {
                        cellView.setBackgroundColor(getResources().getColor(R.color.transparent));
                        cellView.getDayOfMonthTextView().setTextColor(getResources().getColor(R.color.color_323232));
                        cellView.getDayOfMonthTextView().setTypeface(Typeface.SERIF);
                    }
                } else if (cellView.isSelected()) {
                    cellView.getDayOfMonthTextView().setTextColor(getResources().getColor(R.color.white));
                    cellView.setBackgroundColor(getResources().getColor(R.color.price_green));
                    cellView.getDayOfMonthTextView().setTypeface(Typeface.DEFAULT_BOLD);
                } else if (cellView.isSelectable()) {
                    if (cellView.isSelected()) {
                        cellView.getDayOfMonthTextView().setTextColor(getResources().getColor(R.color.white));
                        cellView.setBackgroundColor(getResources().getColor(R.color.price_green));
                        cellView.getDayOfMonthTextView().setTypeface(Typeface.DEFAULT_BOLD);
                    } else {
                        cellView.setBackgroundColor(getResources().getColor(R.color.transparent));
                        cellView.getDayOfMonthTextView().setTextColor(getResources().getColor(R.color.color_323232));
                        cellView.getDayOfMonthTextView().setTypeface(Typeface.SERIF);
                    }
                } else {
                    cellView.setBackgroundColor(getResources().getColor(R.color.calendar_disabled));
                    cellView.getDayOfMonthTextView().setTypeface(Typeface.SERIF);
                    cellView.getDayOfMonthTextView().setTextColor(getResources().getColor(R.color.calendar_date));
                }

                // Any cell still ending in the placeholder gets its last three characters made
                // transparent. Day 7 shows "7\n$00", and only "7" stays visible while the cell
                // keeps its two-line height.
                if (cellView.getDayOfMonthTextView().getText().toString().endsWith("$00")) {
                    dateText = new SpannableString(cellView.getDayOfMonthTextView().getText());
                    dateText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.transparent)), dateText.length() - 3, dateText.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    cellView.getDayOfMonthTextView().setText(dateText);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
