/*
 * Exposes a local SQLite database of commuter data (profiles, routes, stops, passes, vouchers and
 * related lists) to the app through an Android ContentProvider under the authority
 * com.obretor.commuter.db. A static UriMatcher turns each table path into an integer code from 1
 * to 20, and query, insert, bulkInsert, update and delete switch on that code to choose the table
 * name. A nested SQLiteOpenHelper owns the schema: it builds the tables when the file is first
 * created and runs stepwise version blocks when the stored version is older. The provider's
 * onCreate must run before any data call, because each call reaches the database through the
 * helper it creates. Writes notify the content resolver so cursors registered on a URI can
 * re-query.
 */
package com.obretor.commuter.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.obretor.commuter.R;

public class DatabaseTable extends ContentProvider {
	/**
	 * Set only in the provider's onCreate and shared by every data method; it stays null until
	 * then, so any earlier call would fail with a NullPointerException.
	 */
	private DatabaseHelper databaseHelper;

	// Content provider authority
	static final String PROVIDER_NAME = "com.obretor.commuter.db";

	/**
	 * Inserts a batch of rows in one transaction, so the rows commit together. If an exception
	 * escapes the loop, setTransactionSuccessful is never reached and endTransaction in the
	 * finally block rolls back every row, skips the notification and lets the exception propagate.
	 * Only code 20 (amenities) is mapped to a table here. Example: three value sets where one
	 * reuses an existing _id 7 returns 3, and the old row 7 is replaced.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int uriType = uriMatcher.match(uri);
		String tablename = null;

		switch (uriType) {
			case 20:
				tablename = "amenities";
				break;
		}
		SQLiteDatabase sqlDB = databaseHelper.getWritableDatabase();
		int inserted = 0;
		// One transaction around the loop also gives a single commit for the whole batch instead
		// of one per row.
		sqlDB.beginTransaction();
		try {
			for (ContentValues cv : values) {
				// CONFLICT_REPLACE deletes a row that clashes on the primary key and writes the
				// new one; insertWithOnConflict returns -1 when nothing is written, so only rows
				// that got a row ID are counted.
				if (sqlDB.insertWithOnConflict(tablename, null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1) {
					inserted++;
				}
			}
			// This only marks the transaction; the commit itself happens in endTransaction.
			sqlDB.setTransactionSuccessful();
			// Sent once per batch, on the base URI the caller passed, not on a URI per inserted
			// row.
			getContext().getContentResolver().notifyChange(uri, null);
		} finally {
			sqlDB.endTransaction();
		}

		return inserted;
	}

	// used for the UriMatcher
	private static final UriMatcher uriMatcher;
	static {
		// These integer codes are shared by every switch in the provider. A new table needs a path
		// here and a case in query, insert, update and delete (plus bulkInsert for batch loading).
		// NO_MATCH makes the bare authority and unknown paths return -1, which each switch
		// rejects.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(PROVIDER_NAME, "commuters", 1);
		uriMatcher.addURI(PROVIDER_NAME, "routes", 2);
		uriMatcher.addURI(PROVIDER_NAME, "stops", 3);
		uriMatcher.addURI(PROVIDER_NAME, "drivers", 4);
		uriMatcher.addURI(PROVIDER_NAME, "notifications", 5);
		uriMatcher.addURI(PROVIDER_NAME, "passes", 6);
		// The path is the singular review, the same name the table is created with.
		uriMatcher.addURI(PROVIDER_NAME, "review", 7);
		uriMatcher.addURI(PROVIDER_NAME, "routeRequest", 8);
		uriMatcher.addURI(PROVIDER_NAME, "similarRoute", 9);
		uriMatcher.addURI(PROVIDER_NAME, "peopleWhoJoin", 10);

		uriMatcher.addURI(PROVIDER_NAME, "stopListOnBoardingTable", 11);
		uriMatcher.addURI(PROVIDER_NAME, "longRouteStopListOnBoardingTable", 12);

		uriMatcher.addURI(PROVIDER_NAME, "passengers", 13);

		uriMatcher.addURI(PROVIDER_NAME, "cancelPass", 14);

		uriMatcher.addURI(PROVIDER_NAME, "legName", 15);

		uriMatcher.addURI(PROVIDER_NAME, "countryCodes", 16);

		uriMatcher.addURI(PROVIDER_NAME, "coupons", 17);

		uriMatcher.addURI(PROVIDER_NAME, "myVouchers", 18);

		uriMatcher.addURI(PROVIDER_NAME, "activeVouchers", 19);

		// Code 20 is the only code bulkInsert maps to a table.
		uriMatcher.addURI(PROVIDER_NAME, "amenities", 20);

	}

	/**
	 * Owns creation and migration of users.db. SQLiteOpenHelper calls onCreate when the file has
	 * no schema version yet and onUpgrade when its stored version is below the one given to the
	 * constructor.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		Context context;

		DatabaseHelper(Context context) {
			// The schema version is read from a string resource and parsed as an int; a value that
			// is not a plain integer makes parseInt throw NumberFormatException, so the helper and
			// the provider can't start. Raising this number is what makes onUpgrade run on devices
			// that already have the file.
			super(context, "users.db", null,
					Integer.parseInt(context.getString(R.string.database_version)));
			this.context = context;
		}

		/**
		 * Called the first time we open the database if it doesn't exist.
		 * Creates tables and columns.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			/**
			 * Commuter Table
			 */
			db.execSQL("DROP TABLE IF EXISTS commuters");
			// Each CREATE is preceded by DROP TABLE IF EXISTS, so running onCreate over leftover
			// tables replaces them instead of failing with a table-already-exists error. The
			// column sets built here are also what the onUpgrade blocks must reach, so a column
			// added here needs a matching ALTER or rebuild in a new upgrade block.
			db.execSQL("CREATE TABLE commuters (_id INTEGER PRIMARY KEY,name TEXT,email TEXT,gender TEXT,pic_url TEXT,ssn TEXT,dob TEXT,country_code INTEGER,phone_number Text,auth_token Text,home_zip Text,office_zip Text,show_pass INTEGER,show_ref_code INTEGER);");
			/**
			 * Routes table
			 */
			db.execSQL("DROP TABLE IF EXISTS routes");
			// Rows are keyed by the triple (_id, src_stop_id, dest_stop_id), so one route id can
			// hold one row per distinct source and destination stop pair. Inserting the same
			// triple again through insert makes db.insert return -1 and insert throws
			// SQLException.
			db.execSQL("CREATE TABLE routes(_id  INTEGER,hstAmt  INTEGER,returnHstAmt  INTEGER,pick_tax_rate INTEGER,drop_tax_rate INTEGER,pick_tax_tool_tip TEXT,drop_tax_tool_tip TEXT,couponApplicable INTEGER,route_name  TEXT,first_stop_id TEXT,first_stop_name TEXT,first_stop_eta TEXT,first_stop_zipcode TEXT,last_stop_id TEXT,last_stop_name TEXT,last_stop_eta TEXT,last_stop_zipcode TEXT,partner_trip INTEGER,tpId INTEGER,pass_id TEXT,pass_amount TEXT,up_down_type TEXT,src_stop_id LONG,src_stop_name TEXT,src_zipcode TEXT,src_stop_eta TEXT,dest_stop_id LONG,dest_stop_name TEXT,dest_zipcode TEXT,dest_stop_eta TEXT,is_actual_route INTEGER,available_seat INTEGER,last_mile INTEGER,first_mile INTEGER,transport_provider TEXT,src_landmark TEXT,dest_landmark TEXT,running_status TEXT,booking_fee REAL,facility_fee REAL,new_eta TEXT,src_stop_path TEXT,dest_stop_path TEXT,trip_status TEXT,trip_amenities TEXT,usd_booking_fee INTEGER,usd_facility_fee INTEGER,usd_pass_amount INTEGER,usd_tax INTEGER,usd_returnTax INTEGER,return_usd_booking_fee INTEGER,return_usd_facility_fee INTEGER,return_usd_pass_amount INTEGER,return_usd_tax INTEGER,return_usd_returnTax INTEGER,policy_text TEXT,stopName TEXT,stopEta TEXT,stopId INTEGER,returnStopName TEXT,returnStopEta TEXT,returnStopId INTEGER,user_notes TEXT, PRIMARY KEY (_id, src_stop_id, dest_stop_id));");
			/**
			 * Stops table
			 */
			db.execSQL("DROP TABLE IF EXISTS stops");
			// Keyed by (_id, route_id), so the same stop id can be stored once for each route it
			// belongs to.
			db.execSQL("CREATE TABLE stops(_id INT,stop_id  TEXT,stop_name  TEXT,stop_sequence  INTEGER,latitude TEXT,longitude TEXT,street TEXT,lane TEXT,city TEXT,country TEXT,zipcode TEXT,stop_eta TEXT,created_date TEXT,address TEXT,landmark TEXT, up_down_type TEXT, pick_drop_type TEXT, path TEXT, route_id TEXT,transfer INT,PRIMARY KEY (_id, route_id));");
			/**
			 * Driver table
			 */
			db.execSQL("DROP TABLE IF EXISTS drivers");
			// route_id is the primary key here, so there is at most one driver row per route,
			// while _id may repeat.
			db.execSQL("CREATE TABLE drivers(_id INT, route_id  INT PRIMARY KEY,interest_hobbies TEXT,registration_no TEXT,pic_url TEXT, driver_name TEXT);");
			/**
			 * Notifications table
			 */
			db.execSQL("DROP TABLE IF EXISTS notifications");
			// is_deleted and is_read default to 0, so a notification inserted without them reads
			// as not deleted and unread.
			db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY, commuter_id TEXT, notify_type TEXT, route_id TEXT, notify_time TEXT, title TEXT, message TEXT, eta_in_minutes INTEGER, is_deleted TEXT Default 0, is_read INTEGER Default 0);");
			/**
			 * Pass table
			 */
			db.execSQL("DROP TABLE IF EXISTS passes");
			// is_expired, is_cancelled and cab_available default to 0 when an insert leaves them
			// out.
			db.execSQL("CREATE TABLE passes (_id INTEGER PRIMARY KEY, up_id TEXT, down_id Text, order_time Text, pass_reference Text, amount_in_usd Text, description Text, type Text, end_date Text, up_route_name Text, up_first_stop_name Text, up_first_stop_eta Text, up_first_stop_zip Text, up_last_stop_name Text, up_last_stop_eta Text, up_last_stop_zip Text, down_route_name Text, down_first_stop_name Text, down_first_stop_eta Text, down_first_stop_zip Text, down_last_stop_name Text, down_last_stop_eta Text, down_last_stop_zip Text, route_name Text, no_of_adult Text, down_adult Text, is_expired Text DEFAULT 0, return_date Text, route_type Text, track_url Text, is_cancelled Text DEFAULT 0, up_first_stop_id Text, up_last_stop_id Text, down_first_stop_id Text, down_last_stop_id Text, discount_amount Text, up_first_stop_lat_long Text, up_last_stop_lat_long Text, down_first_stop_lat_long Text, down_last_stop_lat_long Text, up_first_stop_landmark Text, up_last_stop_landmark Text, down_first_stop_landmark Text, down_last_stop_landmark Text, transport_provider Text, up_first_stop_eta_timestamp TEXT, up_first_stop_eta_timezone TEXT, up_last_stop_eta_timestamp TEXT, up_last_stop_eta_timezone TEXT, down_first_stop_eta_timestamp TEXT, down_first_stop_eta_timezone TEXT, down_last_stop_eta_timestamp TEXT, up_first_stop_eta_offset TEXT, up_last_stop_eta_offset TEXT, down_last_stop_eta_offset TEXT, time_zone TEXT, credits REAL, down_first_stop_eta_offset TEXT, down_last_stop_eta_timezone TEXT, up_first_stop_path Text, up_last_stop_path Text, down_first_stop_path Text, down_last_stop_path Text, cab_available Text DEFAULT 0, pick_booking_id Text, drop_booking_id Text,qr_url Text);");
			/**
			 * review table
			 */
			db.execSQL("DROP TABLE IF EXISTS reviews");
			db.execSQL("CREATE TABLE review (_id INTEGER PRIMARY KEY,route_id TEXT,stars TEXT,feedback_id TEXT,user_parameter TEXT);");
			/**
			 * RouteRequest table
			 */
			db.execSQL("DROP TABLE IF EXISTS routeRequest");
			db.execSQL("CREATE TABLE routeRequest (_id INTEGER PRIMARY KEY,route_created_by INTEGER,is_joined INTEGER,created_by_name TEXT,from_text TEXT,from_zipcode TEXT,to_zipcode TEXT,from_latitude TEXT,from_longitude TEXT,to_text TEXT,to_latitude TEXT,to_longitude TEXT,arrival_time TEXT,departure_time TEXT,route_name TEXT,interest_count INTEGER,created_time TEXT,is_new_request INTEGER,referral_code TEXT,invitee_name  TEXT,invitee TEXT,invitee_pic_url  TEXT,is_approved INTEGER,is_accepted INTEGER,from_country TEXT,from_city TEXT,from_state TEXT,to_country TEXT,to_state TEXT,to_city TEXT,created_by_pic_url TEXT,count_for_approval TEXT,invited TEXT,created_by TEXT);");
			/**
			 * Similar route table
			 */
			db.execSQL("DROP TABLE IF EXISTS similarRoute");
			db.execSQL("CREATE TABLE similarRoute (_id INTEGER PRIMARY KEY,route_created_by INTEGER,created_by_name TEXT,from_text TEXT,from_zip TEXT,to_zip TEXT,from_latitude TEXT,from_longitude TEXT,to_text TEXT,to_latitude TEXT,to_longitude TEXT,arrival_time TEXT,departure_time TEXT,route_name TEXT,interest_count INTEGER,created_time TEXT,is_approved TEXT,from_country TEXT,from_city TEXT,from_state TEXT,to_country TEXT,to_state TEXT,to_city TEXT,count_for_approval TEXT,created_by_pic_url TEXT,created_by TEXT);");
			/**
			 * People who join table
			 */
			db.execSQL("DROP TABLE IF EXISTS peopleWhoJoin");
			db.execSQL("CREATE TABLE peopleWhoJoin (_id INTEGER PRIMARY KEY,route_id INTEGER,name TEXT,pic_url TEXT);");
			/**
			 * StopList_OnBoarding table
			 */
			db.execSQL("DROP TABLE IF EXISTS stopListOnBoardingTable");
			// Unlike the long-route list created below, this list carries a route_id column.
			db.execSQL("CREATE TABLE stopListOnBoardingTable (_id INTEGER PRIMARY KEY,to_latitude TEXT,to_longitude TEXT,route_id TEXT, stop_name TEXT);");
			/**
			 * LongRouteStopList_OnBoarding table
			 */
			db.execSQL("DROP TABLE IF EXISTS longRouteStopListOnBoardingTable");
			db.execSQL("CREATE TABLE longRouteStopListOnBoardingTable (_id INTEGER PRIMARY KEY,to_latitude TEXT,to_longitude TEXT, stop_name TEXT);");
			/**
			 * passengers table
			 */
			db.execSQL("DROP TABLE IF EXISTS passengers");
			db.execSQL("CREATE TABLE passengers (_id INTEGER PRIMARY KEY,order_id TEXT,passenger_name TEXT);");
			/**
			 * cancelPass table
			 */
			db.execSQL("DROP TABLE IF EXISTS cancelPass");
			// Keyed by (_id, route_id), so one _id can hold a cancellation row for each of several
			// routes.
			db.execSQL("CREATE TABLE cancelPass (_id INTEGER,route_id INTEGER,refundState TEXT,refundAmount TEXT,refundId TEXT,cancel_date TEXT,PRIMARY KEY (_id, route_id));");
			/**
			 * legName table
			 */
			try {
				db.execSQL("DROP TABLE IF EXISTS legName");
				// legName has no PRIMARY KEY, so rows with the same _id are all accepted. It is
				// the only table built inside its own try, so a failure here is printed and the
				// tables after it are still created.
				db.execSQL("CREATE TABLE legName (_id INTEGER,route_type TEXT,route_id TEXT,leg_name TEXT);");
			} catch (Exception e) {
				e.printStackTrace();
			}

			/**
			 * countryCodes table
			 */
			db.execSQL("DROP TABLE IF EXISTS countryCodes");
			// country_code is stored as INTEGER, the same type as commuters.country_code.
			db.execSQL("CREATE TABLE countryCodes (_id INTEGER PRIMARY KEY,country_flag TEXT,country_name TEXT,country_short_name TEXT,country_code INTEGER);");

			/**
			 * Coupons table
			 */
			db.execSQL("DROP TABLE IF EXISTS coupons");
			db.execSQL("CREATE TABLE coupons (_id INTEGER PRIMARY KEY,code TEXT,title TEXT,is_completed INTEGER,is_voucher INTEGER);");

			/**
			 * MyVouchers table
			 */
			db.execSQL("DROP TABLE IF EXISTS myVouchers");
			// trips_left and actual_duration exist here from the start; the upgrade path adds them
			// later with ALTER TABLE.
			db.execSQL("CREATE TABLE myVouchers (_id INTEGER PRIMARY KEY,code TEXT,title TEXT,voucher_order_id INTEGER,amount TEXT,valid_till TEXT,consumption_count INTEGER,allowed_consumption INTEGER,trips_left INTEGER,is_completed INTEGER,voucher_name TEXT,discounted_price TEXT,tnc TEXT,duration INTEGER,actual_duration INTEGER,route_type TEXT);");

			/**
			 * ActiveVouchers table
			 */
			db.execSQL("DROP TABLE IF EXISTS activeVouchers");
			db.execSQL("CREATE TABLE activeVouchers (_id INTEGER PRIMARY KEY,code TEXT,amount TEXT,allowed_consumption INTEGER,discounted_price TEXT,tnc TEXT,duration INTEGER,route_type TEXT);");


			/**
			 * Amenities table
			 */
			db.execSQL("DROP TABLE IF EXISTS amenities");
			// Target of bulkInsert, which writes here with replace-on-conflict keyed by _id.
			db.execSQL("CREATE TABLE amenities (_id INTEGER PRIMARY KEY,amenity_id INTEGER,amenity TEXT,icon_url TEXT,route_type TEXT);");

		}
		/**
		 * Execute DATABASE UPGRADE
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int nVersion) {
			// Blocks run in ascending order and each applies when the old version is below its
			// threshold, so one upgrade runs every later block in turn. Example: oldVersion 30
			// runs only the blocks for below 32, 33 and 34; oldVersion 1 runs all of them.
			// Exceptions are printed and not rethrown, so onUpgrade returns normally, the helper
			// treats the upgrade as done and skipped steps are not retried on the next open.
			try {
				// Only exactly version 1 takes this block. It drops and rebuilds the early tables
				// with their first column sets, losing their rows, and the blocks below then
				// extend them.
				if (oldVersion == 1) {
					db.execSQL("DROP TABLE IF EXISTS routes");
					db.execSQL("CREATE TABLE routes(_id  INT PRIMARY KEY,route_name  TEXT,first_stop_name TEXT,first_stop_eta TEXT,last_stop_name TEXT,last_stop_eta TEXT,last_stop_zipcode TEXT,partner_trip INTEGER,pass_id TEXT,first_stop_zipcode TEXT,pass_amount TEXT,up_down_type TEXT);");
					db.execSQL("DROP TABLE IF EXISTS stops");
					db.execSQL("CREATE TABLE stops(_id INT PRIMARY KEY,stop_id  TEXT,stop_name  TEXT,stop_sequence  INTEGER,latitude TEXT,longitude TEXT,street TEXT,lane TEXT,city TEXT,country TEXT,zipcode TEXT,stop_eta TEXT,created_date TEXT,address TEXT,landmark TEXT, up_down_type TEXT, pick_drop_type TEXT, route_id TEXT );");
					db.execSQL("DROP TABLE IF EXISTS drivers");
					db.execSQL("CREATE TABLE drivers(_id INT, route_id  INT PRIMARY KEY,interest_hobbies TEXT,registration_no TEXT,pic_url TEXT, driver_name TEXT);");
					db.execSQL("DROP TABLE IF EXISTS notifications");
					db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY, commuter_id TEXT, notify_type TEXT, route_id TEXT, notify_time TEXT, title TEXT, message TEXT, eta_in_minutes INTEGER, is_deleted TEXT Default 0, is_read INTEGER Default 0);");
					db.execSQL("DROP TABLE IF EXISTS passes");
					db.execSQL("CREATE TABLE passes (_id INTEGER PRIMARY KEY, up_id TEXT, down_id Text, order_time Text, pass_reference Text, amount_in_usd Text, description Text, type Text, end_date Text, up_route_name Text, up_first_stop_name Text, up_first_stop_eta Text, up_first_stop_zip Text, up_last_stop_name Text, up_last_stop_eta Text, up_last_stop_zip Text, down_route_name Text, down_first_stop_name Text, down_first_stop_eta Text, down_first_stop_zip Text, down_last_stop_name Text, down_last_stop_eta Text, down_last_stop_zip Text, route_name Text, no_of_adult Text, is_expired Text DEFAULT 0);");
					db.execSQL("DROP TABLE IF EXISTS review");
					db.execSQL("CREATE TABLE review (_id INTEGER PRIMARY KEY,route_id TEXT,stars TEXT,feedback_id TEXT,user_parameter TEXT);");
				}

				// Recreates the route request, similar route, people-who-join and onboarding stop
				// list tables empty, so their rows are lost. The final ALTER adds
				// transport_provider to routes, whether the table was just rebuilt by the version
				// 1 block or kept from version 2.
				if (oldVersion < 3) {
					db.execSQL("DROP TABLE IF EXISTS routeRequest");
					db.execSQL("CREATE TABLE routeRequest (_id INTEGER PRIMARY KEY,route_created_by INTEGER,is_joined INTEGER,created_by_name TEXT,from_text TEXT,from_zipcode TEXT,to_zipcode TEXT,from_latitude TEXT,from_longitude TEXT,to_text TEXT,to_latitude TEXT,to_longitude TEXT,arrival_time TEXT,departure_time TEXT,route_name TEXT,interest_count INTEGER,created_time TEXT,is_new_request INTEGER,referral_code TEXT,invitee_name  TEXT,invitee TEXT,invitee_pic_url TEXT,is_approved INTEGER,is_accepted INTEGER,from_country TEXT,from_city TEXT,from_state TEXT,to_country TEXT,to_state TEXT,to_city TEXT,created_by_pic_url TEXT,invited TEXT);");
					db.execSQL("DROP TABLE IF EXISTS similarRoute");
					db.execSQL("CREATE TABLE similarRoute (_id INTEGER PRIMARY KEY,route_created_by INTEGER,created_by_name TEXT,from_text TEXT,from_zip TEXT,to_zip TEXT,from_latitude TEXT,from_longitude TEXT,to_text TEXT,to_latitude TEXT,to_longitude TEXT,arrival_time TEXT,departure_time TEXT,route_name TEXT,interest_count INTEGER,created_time TEXT,is_approved TEXT,from_country TEXT,from_city TEXT,from_state TEXT,to_country TEXT,to_state TEXT,to_city TEXT,created_by_pic_url TEXT);");
					db.execSQL("DROP TABLE IF EXISTS peopleWhoJoin");
					db.execSQL("CREATE TABLE peopleWhoJoin (_id INTEGER PRIMARY KEY,route_id INTEGER,name TEXT,pic_url TEXT);");
					db.execSQL("DROP TABLE IF EXISTS stopListOnBoardingTable");
					db.execSQL("CREATE TABLE stopListOnBoardingTable (_id INTEGER PRIMARY KEY,to_latitude TEXT,to_longitude TEXT, stop_name TEXT);");
					db.execSQL("ALTER TABLE routes ADD transport_provider TEXT");
				}
				// Adds the columns that the passes, routes and route request tables gained at this
				// step and rebuilds stops with a two-column key.
				if (oldVersion < 4) {
					db.execSQL("DROP TABLE IF EXISTS longRouteStopListOnBoardingTable");
					db.execSQL("CREATE TABLE longRouteStopListOnBoardingTable (_id INTEGER PRIMARY KEY,to_latitude TEXT,to_longitude TEXT, stop_name TEXT);");
					db.execSQL("DROP TABLE IF EXISTS passengers");
					db.execSQL("CREATE TABLE passengers (_id INTEGER PRIMARY KEY,order_id TEXT,passenger_name TEXT);");
					db.execSQL("ALTER TABLE similarRoute ADD count_for_approval TEXT");
					// For oldVersion 2 the table rebuilt in the previous block lacks
					// count_for_approval, so this ALTER supplies it; the block below 34 later adds
					// created_by, giving the same column set onCreate builds, in a different
					// column order.
					db.execSQL("ALTER TABLE routeRequest ADD count_for_approval TEXT");

					db.execSQL("ALTER TABLE routes ADD first_stop_id TEXT");
					db.execSQL("ALTER TABLE routes ADD last_stop_id TEXT");

					db.execSQL("ALTER TABLE passes ADD down_adult TEXT");
					db.execSQL("ALTER TABLE passes ADD return_date TEXT");
					// SQLite fills a new column's default into existing rows, so every pass stored
					// before this step reads route_type as 'C'.
					db.execSQL("ALTER TABLE passes ADD route_type TEXT DEFAULT 'C'");
					db.execSQL("ALTER TABLE passes ADD track_url TEXT");
					db.execSQL("ALTER TABLE passes ADD is_cancelled TEXT DEFAULT 0");
					db.execSQL("ALTER TABLE passes ADD up_first_stop_id TEXT");
					db.execSQL("ALTER TABLE passes ADD up_last_stop_id TEXT");
					db.execSQL("ALTER TABLE passes ADD down_first_stop_id TEXT");
					db.execSQL("ALTER TABLE passes ADD down_last_stop_id TEXT");
					db.execSQL("ALTER TABLE passes ADD transport_provider TEXT");
					// stops is rebuilt empty with the (_id, route_id) key; rows stored under the
					// old single-column key are dropped, not copied.
					db.execSQL("DROP TABLE IF EXISTS stops");
					db.execSQL("CREATE TABLE stops(_id INT,stop_id  TEXT,stop_name  TEXT,stop_sequence  INTEGER,latitude TEXT,longitude TEXT,street TEXT,lane TEXT,city TEXT,country TEXT,zipcode TEXT,stop_eta TEXT,created_date TEXT,address TEXT,landmark TEXT, up_down_type TEXT, pick_drop_type TEXT, route_id TEXT,PRIMARY KEY (_id, route_id));");
				}

				// cancelPass is rebuilt empty for any version below 5.
				if (oldVersion < 5) {
					db.execSQL("DROP TABLE IF EXISTS cancelPass");
					db.execSQL("CREATE TABLE cancelPass (_id INTEGER,route_id INTEGER,refundState TEXT,refundAmount TEXT,refundId TEXT,cancel_date TEXT,PRIMARY KEY (_id, route_id));");
				}

				if (oldVersion < 6) {
					db.execSQL("ALTER TABLE passes ADD discount_amount TEXT");
				}

				if (oldVersion < 7) {
					// These columns live only until routes is dropped and rebuilt by the later
					// blocks, each of which lists them again.
					db.execSQL("ALTER TABLE routes ADD src_stop_id LONG ");
					db.execSQL("ALTER TABLE routes ADD src_stop_name TEXT ");
					db.execSQL("ALTER TABLE routes ADD src_zipcode TEXT ");
					db.execSQL("ALTER TABLE routes ADD src_stop_eta TEXT ");
					db.execSQL("ALTER TABLE routes ADD dest_stop_id LONG ");
					db.execSQL("ALTER TABLE routes ADD dest_stop_name TEXT ");
					db.execSQL("ALTER TABLE routes ADD dest_zipcode TEXT ");
					db.execSQL("ALTER TABLE routes ADD dest_stop_eta TEXT ");

				}

				if (oldVersion < 8) {
					// Copies stops through a temporary table: rename, create fresh, copy the rows,
					// drop the copy. Once the rename has moved stops away, the DROP that follows
					// finds nothing. For oldVersion 3 or lower, stops was just rebuilt empty by
					// the block below 4, so the copy moves no rows.
					db.execSQL("ALTER TABLE stops RENAME TO tmpstops");
					db.execSQL("DROP TABLE IF EXISTS stops");
					db.execSQL("CREATE TABLE stops(_id INT,stop_id  TEXT,stop_name  TEXT,stop_sequence  INTEGER,latitude TEXT,longitude TEXT,street TEXT,lane TEXT,city TEXT,country TEXT,zipcode TEXT,stop_eta TEXT,created_date TEXT,address TEXT,landmark TEXT, up_down_type TEXT, pick_drop_type TEXT, route_id TEXT,PRIMARY KEY (_id, route_id));");

					// INSERT ... SELECT pairs columns by position, so both lists must name the
					// same columns in the same order; path and transfer are not listed because
					// neither shape of the table has them at this step.
					String query = "INSERT INTO stops(_id, stop_id,stop_name,stop_sequence,latitude,longitude,street,lane,city,country,"
							+ " zipcode,stop_eta,created_date,address,landmark, up_down_type, pick_drop_type,route_id) SELECT"
							+ " _id, stop_id,stop_name,stop_sequence,latitude,longitude,street,lane,city,country,"
							+ " zipcode,stop_eta,created_date, address,landmark, up_down_type, pick_drop_type,route_id"
							+ "  FROM tmpstops";

					db.execSQL(query);

					// Removes the temporary copy only after the INSERT has run; if the copy fails,
					// control jumps to the outer catch and tmpstops is left in the file.
					db.execSQL("DROP TABLE IF EXISTS tmpstops");
				}
				if (oldVersion < 9) {
					// legName is recreated empty here, even on devices where onCreate had already
					// built it.
					db.execSQL("DROP TABLE IF EXISTS legName");
					db.execSQL("CREATE TABLE legName (_id INTEGER,route_type TEXT,route_id TEXT,leg_name TEXT);");

					db.execSQL("ALTER TABLE routes ADD is_actual_route INTEGER ");
					db.execSQL("ALTER TABLE routes ADD available_seat INTEGER ");

					// For oldVersion below 3 the onboarding stop list was recreated without
					// route_id, so this ALTER brings it to the onCreate column set.
					db.execSQL("ALTER TABLE stopListOnBoardingTable ADD route_id TEXT ");
				}

				if (oldVersion < 10) {

					db.execSQL("ALTER TABLE passes ADD up_first_stop_lat_long TEXT ");
					db.execSQL("ALTER TABLE passes ADD up_last_stop_lat_long TEXT ");
					db.execSQL("ALTER TABLE passes ADD down_first_stop_lat_long TEXT ");
					db.execSQL("ALTER TABLE passes ADD down_last_stop_lat_long TEXT ");

				}

				if (oldVersion < 11) {

					// countryCodes is recreated empty; its rows must be loaded again after this
					// step.
					db.execSQL("DROP TABLE IF EXISTS countryCodes");
					db.execSQL("CREATE TABLE countryCodes (_id INTEGER PRIMARY KEY,country_flag TEXT,country_name TEXT,country_short_name TEXT,country_code INTEGER);");

				}

				if (oldVersion < 12) {

					db.execSQL("ALTER TABLE passes ADD up_first_stop_landmark TEXT ");
					db.execSQL("ALTER TABLE passes ADD up_last_stop_landmark TEXT ");
					db.execSQL("ALTER TABLE passes ADD down_first_stop_landmark TEXT ");
					db.execSQL("ALTER TABLE passes ADD down_last_stop_landmark TEXT ");

				}

				// This inner try covers the blocks from 13 to 34: a failure in one of them skips
				// only the rest of this group and is printed by the inner catch, while a failure
				// in the earlier blocks jumps to the outer catch and skips this whole group as
				// well.
				try {
					if (oldVersion < 13) {
						// routes is dropped again, so every stored route row is lost, and rebuilt
						// with the three-column key (_id, src_stop_id, dest_stop_id).
						db.execSQL("DROP TABLE IF EXISTS routes");
						db.execSQL("CREATE TABLE routes(_id  INTEGER,route_name  TEXT,first_stop_id TEXT,first_stop_name TEXT,first_stop_eta TEXT,first_stop_zipcode TEXT,last_stop_id TEXT,last_stop_name TEXT,last_stop_eta TEXT,last_stop_zipcode TEXT,partner_trip INTEGER,pass_id TEXT,pass_amount TEXT,up_down_type TEXT,src_stop_id LONG,src_stop_name TEXT,src_zipcode TEXT,src_stop_eta TEXT,dest_stop_id LONG,dest_stop_name TEXT,dest_zipcode TEXT,dest_stop_eta TEXT,is_actual_route INTEGER,available_seat INTEGER,transport_provider TEXT, PRIMARY KEY (_id, src_stop_id, dest_stop_id));");
					}

					if (oldVersion < 14) {
						// For oldVersion below 13 these columns go onto the routes table rebuilt
						// just above.
						db.execSQL("ALTER TABLE routes ADD src_landmark TEXT ");
						db.execSQL("ALTER TABLE routes ADD dest_landmark TEXT ");
					}

					if (oldVersion < 15) {
						// coupons is created without is_voucher; the block below 17 adds it.
						// Example: oldVersion 14 runs both, ending with the same columns onCreate
						// builds.
						db.execSQL("DROP TABLE IF EXISTS coupons");
						db.execSQL("CREATE TABLE coupons (_id INTEGER PRIMARY KEY,code TEXT,title TEXT,is_completed INTEGER);");
					}

					if (oldVersion < 16) {
						// myVouchers is created without actual_duration and trips_left, which the
						// blocks below 18 and 23 add in turn.
						db.execSQL("DROP TABLE IF EXISTS myVouchers");
						db.execSQL("CREATE TABLE myVouchers (_id INTEGER PRIMARY KEY,code TEXT,title TEXT,voucher_order_id INTEGER,amount TEXT,valid_till TEXT,consumption_count INTEGER,allowed_consumption INTEGER,is_completed INTEGER,voucher_name TEXT,discounted_price TEXT,tnc TEXT,duration INTEGER,route_type TEXT);");

						db.execSQL("DROP TABLE IF EXISTS activeVouchers");
						db.execSQL("CREATE TABLE activeVouchers (_id INTEGER PRIMARY KEY,code TEXT,amount TEXT,allowed_consumption INTEGER,discounted_price TEXT,tnc TEXT,duration INTEGER,route_type TEXT);");
					}

					if (oldVersion < 17) {
						db.execSQL("ALTER TABLE coupons ADD is_voucher INTEGER ");
					}

					if (oldVersion < 18) {
						db.execSQL("ALTER TABLE myVouchers ADD actual_duration INTEGER ");

						// Adds the ETA timestamp, time zone and offset columns to passes; rows
						// stored earlier hold NULL in all of them.
						db.execSQL("ALTER TABLE passes ADD up_first_stop_eta_timestamp TEXT");
						db.execSQL("ALTER TABLE passes ADD up_first_stop_eta_timezone TEXT");
						db.execSQL("ALTER TABLE passes ADD up_last_stop_eta_timestamp TEXT");
						db.execSQL("ALTER TABLE passes ADD up_last_stop_eta_timezone TEXT");
						db.execSQL("ALTER TABLE passes ADD down_first_stop_eta_timestamp TEXT");
						db.execSQL("ALTER TABLE passes ADD down_first_stop_eta_timezone TEXT");
						db.execSQL("ALTER TABLE passes ADD down_last_stop_eta_timestamp TEXT");
						db.execSQL("ALTER TABLE passes ADD time_zone TEXT");
						db.execSQL("ALTER TABLE passes ADD down_last_stop_eta_offset TEXT");
						db.execSQL("ALTER TABLE passes ADD down_first_stop_eta_offset TEXT");
						db.execSQL("ALTER TABLE passes ADD up_last_stop_eta_offset TEXT");
						db.execSQL("ALTER TABLE passes ADD up_first_stop_eta_offset TEXT");
						db.execSQL("ALTER TABLE passes ADD down_last_stop_eta_timezone TEXT");
					}

					if (oldVersion < 19) {
						db.execSQL("ALTER TABLE routes ADD running_status TEXT ");
						db.execSQL("ALTER TABLE routes ADD new_eta TEXT ");
					}

					if (oldVersion < 20) {
						db.execSQL("ALTER TABLE routes ADD booking_fee REAL ");
						db.execSQL("ALTER TABLE routes ADD facility_fee REAL ");
					}

					if (oldVersion < 21) {
						// For older files commuters gains these columns with NULL in existing
						// rows; onCreate builds them in from the start.
						db.execSQL("ALTER TABLE commuters ADD country_code INTEGER ");
						db.execSQL("ALTER TABLE commuters ADD home_zip TEXT ");
						db.execSQL("ALTER TABLE commuters ADD office_zip TEXT ");
						db.execSQL("ALTER TABLE commuters ADD show_pass INTEGER ");
						db.execSQL("ALTER TABLE commuters ADD show_ref_code INTEGER ");
					}

					if (oldVersion < 22) {
						db.execSQL("ALTER TABLE passes ADD credits REAL");
					}

					if (oldVersion < 23) {
						db.execSQL("ALTER TABLE myVouchers ADD trips_left INTEGER");

						db.execSQL("ALTER TABLE passes ADD up_first_stop_path Text");
						db.execSQL("ALTER TABLE passes ADD up_last_stop_path Text");
						db.execSQL("ALTER TABLE passes ADD down_first_stop_path Text");
						db.execSQL("ALTER TABLE passes ADD down_last_stop_path Text");

						db.execSQL("ALTER TABLE routes ADD src_stop_path Text");
						db.execSQL("ALTER TABLE routes ADD dest_stop_path Text");

						// stops gains path here; the block below 33 later rebuilds stops with path
						// and transfer and drops its rows.
						db.execSQL("ALTER TABLE stops ADD path Text");
					}
					if (oldVersion < 24) {
						db.execSQL("ALTER TABLE routes ADD trip_status Text");
					}

					if (oldVersion < 25) {
						db.execSQL("ALTER TABLE routes ADD trip_amenities Text");

						// Creates the amenities table that bulkInsert writes to, empty.
						db.execSQL("DROP TABLE IF EXISTS amenities");
						db.execSQL("CREATE TABLE amenities (_id INTEGER PRIMARY KEY,amenity_id INTEGER,amenity TEXT,icon_url TEXT,route_type TEXT);");
					}

					if (oldVersion < 26) {
						// Existing passes read cab_available as the text '0' after this step.
						db.execSQL("ALTER TABLE passes ADD cab_available TEXT DEFAULT '0'");
						db.execSQL("ALTER TABLE passes ADD pick_booking_id TEXT");
						db.execSQL("ALTER TABLE passes ADD drop_booking_id TEXT");
					}
					if (oldVersion < 27) {

						db.execSQL("ALTER TABLE routes ADD first_mile INTEGER ");
						db.execSQL("ALTER TABLE routes ADD last_mile INTEGER ");
					}
					if (oldVersion < 28) {

						db.execSQL("ALTER TABLE passes ADD qr_url TEXT");
					}
					if (oldVersion < 29) {

						// For old versions below 29, routes is rebuilt empty up to three times:
						// the blocks below 29, 32 and 33 each drop it, and only the last shape,
						// which lists every later column, survives. Example: oldVersion 28 runs
						// all three rebuilds; oldVersion 32 runs only the last.
						db.execSQL("DROP TABLE IF EXISTS routes");
						db.execSQL("CREATE TABLE routes(_id  INTEGER,hstAmt  INTEGER,returnHstAmt  INTEGER,pick_tax_rate INTEGER,drop_tax_rate INTEGER,pick_tax_tool_tip TEXT,drop_tax_tool_tip TEXT,couponApplicable INTEGER,route_name  TEXT,first_stop_id TEXT,first_stop_name TEXT,first_stop_eta TEXT,first_stop_zipcode TEXT,last_stop_id TEXT,last_stop_name TEXT,last_stop_eta TEXT,last_stop_zipcode TEXT,partner_trip INTEGER,pass_id TEXT,pass_amount TEXT,up_down_type TEXT,src_stop_id LONG,src_stop_name TEXT,src_zipcode TEXT,src_stop_eta TEXT,dest_stop_id LONG,dest_stop_name TEXT,dest_zipcode TEXT,dest_stop_eta TEXT,is_actual_route INTEGER,available_seat INTEGER,last_mile INTEGER,first_mile INTEGER,transport_provider TEXT,src_landmark TEXT,dest_landmark TEXT,running_status TEXT,booking_fee REAL,facility_fee REAL,new_eta TEXT,src_stop_path TEXT,dest_stop_path TEXT,trip_status TEXT,trip_amenities TEXT, PRIMARY KEY (_id, src_stop_id, dest_stop_id));");
					}
					if (oldVersion < 32) {

						db.execSQL("DROP TABLE IF EXISTS routes");
						// Adds tpId, the USD fee and tax columns and policy_text to the routes
						// shape.
						db.execSQL("CREATE TABLE routes(_id  INTEGER,hstAmt  INTEGER,returnHstAmt  INTEGER,pick_tax_rate INTEGER,drop_tax_rate INTEGER,pick_tax_tool_tip TEXT,drop_tax_tool_tip TEXT,couponApplicable INTEGER,route_name  TEXT,first_stop_id TEXT,first_stop_name TEXT,first_stop_eta TEXT,first_stop_zipcode TEXT,last_stop_id TEXT,last_stop_name TEXT,last_stop_eta TEXT,last_stop_zipcode TEXT,partner_trip INTEGER,tpId INTEGER,pass_id TEXT,pass_amount TEXT,up_down_type TEXT,src_stop_id LONG,src_stop_name TEXT,src_zipcode TEXT,src_stop_eta TEXT,dest_stop_id LONG,dest_stop_name TEXT,dest_zipcode TEXT,dest_stop_eta TEXT,is_actual_route INTEGER,available_seat INTEGER,last_mile INTEGER,first_mile INTEGER,transport_provider TEXT,src_landmark TEXT,dest_landmark TEXT,running_status TEXT,booking_fee REAL,facility_fee REAL,new_eta TEXT,src_stop_path TEXT,dest_stop_path TEXT,trip_status TEXT,trip_amenities TEXT,usd_booking_fee INTEGER,usd_facility_fee INTEGER,usd_pass_amount INTEGER,usd_tax INTEGER,usd_returnTax INTEGER,return_usd_booking_fee INTEGER,return_usd_facility_fee INTEGER,return_usd_pass_amount INTEGER,return_usd_tax INTEGER,return_usd_returnTax INTEGER,policy_text TEXT, PRIMARY KEY (_id, src_stop_id, dest_stop_id));");
					}
					if (oldVersion < 33) {

						db.execSQL("DROP TABLE IF EXISTS routes");
						// This routes shape carries the same columns and key as the one built by
						// onCreate, so upgraded files and fresh ones agree.
						db.execSQL("CREATE TABLE routes(_id  INTEGER,hstAmt  INTEGER,returnHstAmt  INTEGER,pick_tax_rate INTEGER,drop_tax_rate INTEGER,pick_tax_tool_tip TEXT,drop_tax_tool_tip TEXT,couponApplicable INTEGER,route_name  TEXT,first_stop_id TEXT,first_stop_name TEXT,first_stop_eta TEXT,first_stop_zipcode TEXT,last_stop_id TEXT,last_stop_name TEXT,last_stop_eta TEXT,last_stop_zipcode TEXT,partner_trip INTEGER,tpId INTEGER,pass_id TEXT,pass_amount TEXT,up_down_type TEXT,src_stop_id LONG,src_stop_name TEXT,src_zipcode TEXT,src_stop_eta TEXT,dest_stop_id LONG,dest_stop_name TEXT,dest_zipcode TEXT,dest_stop_eta TEXT,is_actual_route INTEGER,available_seat INTEGER,last_mile INTEGER,first_mile INTEGER,transport_provider TEXT,src_landmark TEXT,dest_landmark TEXT,running_status TEXT,booking_fee REAL,facility_fee REAL,new_eta TEXT,src_stop_path TEXT,dest_stop_path TEXT,trip_status TEXT,trip_amenities TEXT,usd_booking_fee INTEGER,usd_facility_fee INTEGER,usd_pass_amount INTEGER,usd_tax INTEGER,usd_returnTax INTEGER,return_usd_booking_fee INTEGER,return_usd_facility_fee INTEGER,return_usd_pass_amount INTEGER,return_usd_tax INTEGER,return_usd_returnTax INTEGER,policy_text TEXT,stopName TEXT,stopEta TEXT,stopId INTEGER,returnStopName TEXT,returnStopEta TEXT,returnStopId INTEGER,user_notes TEXT, PRIMARY KEY (_id, src_stop_id, dest_stop_id));");

						db.execSQL("DROP TABLE IF EXISTS stops");
						// stops is rebuilt empty with path and transfer, matching onCreate; rows
						// copied by earlier blocks are dropped here.
						db.execSQL("CREATE TABLE stops(_id INT,stop_id  TEXT,stop_name  TEXT,stop_sequence  INTEGER,latitude TEXT,longitude TEXT,street TEXT,lane TEXT,city TEXT,country TEXT,zipcode TEXT,stop_eta TEXT,created_date TEXT,address TEXT,landmark TEXT, up_down_type TEXT, pick_drop_type TEXT, path TEXT, route_id TEXT,transfer INT,PRIMARY KEY (_id, route_id));");
					}
					if (oldVersion < 34) {

						// Gives both route tables the created_by column that onCreate already
						// includes.
						db.execSQL("ALTER TABLE routeRequest ADD created_by TEXT");
						db.execSQL("ALTER TABLE similarRoute ADD created_by TEXT");
					}
				} catch (Exception e) {
					// Prints the failure; the blocks after the failing statement in this group do
					// not run.
					e.printStackTrace();
				}
			} catch (Exception e) {
				// Reached for failures in the blocks below 13, or for anything that escapes the
				// inner catch; every later block is skipped.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes rows matching selection from the table chosen by the URI code and returns the number
	 * removed; with SQLiteDatabase.delete a null selection removes every row. An unknown URI
	 * throws before anything is deleted or notified.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int rowsAffected = 0;
		switch (uriMatcher.match(uri)) {
		case 1:
			rowsAffected = db.delete("commuters", selection,
					selectionArgs);
			break;
		case 2:
			rowsAffected = db.delete("routes", selection,
					selectionArgs);
			break;
		case 3:
			rowsAffected = db.delete("stops", selection,
					selectionArgs);
			break;
		case 4:
			rowsAffected = db.delete("drivers", selection,
					selectionArgs);
			break;
		case 5:
			rowsAffected = db.delete("notifications",
					selection, selectionArgs);
			break;
		case 6:
			rowsAffected = db.delete("passes", selection,
					selectionArgs);
			break;
		case 7:
			rowsAffected = db.delete("review", selection,
					selectionArgs);
			break;
		case 8:
			rowsAffected = db.delete("routeRequest",
					selection, selectionArgs);
			break;
		case 9:
			rowsAffected = db.delete("similarRoute",
					selection, selectionArgs);
			break;
		case 10:
			rowsAffected = db.delete("peopleWhoJoin",
					selection, selectionArgs);
			break;
		case 11:
			rowsAffected = db.delete(
					"stopListOnBoardingTable", selection,
					selectionArgs);
			break;
		case 12:
			rowsAffected = db.delete("longRouteStopListOnBoardingTable",
					selection, selectionArgs);
			break;
		case 13:
			rowsAffected = db.delete("passengers",
					selection, selectionArgs);
			break;
		case 14:
			rowsAffected = db.delete("cancelPass",
					selection, selectionArgs);
			break;
		case 15:
			rowsAffected = db.delete("legName",
					selection, selectionArgs);
			break;
		case 16:
			rowsAffected = db.delete("countryCodes",
					selection, selectionArgs);
			break;
		case 17:
			rowsAffected = db.delete("coupons",
					selection, selectionArgs);
			break;
		case 18:
			rowsAffected = db.delete("myVouchers",
					selection, selectionArgs);
			break;
		case 19:
			rowsAffected = db.delete("activeVouchers",
					selection, selectionArgs);
			break;
		case 20:
			rowsAffected = db.delete("amenities",
					selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notification goes out even when no row matched, so observers may re-query with nothing
		// changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsAffected;
	}

	/**
	 * Each call throws IllegalArgumentException: the result of match is not used and no MIME type
	 * is returned for any URI, including those the matcher knows.
	 */
	@Override
	public String getType(Uri uri) {
		uriMatcher.match(uri);
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowID = 0;
		String tableName = null;
		// Each comparison calls match again; together they hold exactly for codes 1 through 20.
		if (uriMatcher.match(uri) == 1 || uriMatcher.match(uri) == 3
				|| uriMatcher.match(uri) == 2 || uriMatcher.match(uri) == 4
				|| uriMatcher.match(uri) == 5 || uriMatcher.match(uri) == 6
				|| uriMatcher.match(uri) == 7 || uriMatcher.match(uri) == 8
				|| uriMatcher.match(uri) == 9 || uriMatcher.match(uri) == 10
				|| uriMatcher.match(uri) == 11 || uriMatcher.match(uri) == 12
				|| uriMatcher.match(uri) == 14 || uriMatcher.match(uri) == 15
				|| uriMatcher.match(uri) == 16 || uriMatcher.match(uri) == 17 || uriMatcher.match(uri) == 13 || uriMatcher.match(uri) == 18 || uriMatcher.match(uri) == 19
				|| uriMatcher.match(uri) == 20) {
			ContentValues tempStoreContentValue;
			// Works on a copy of the caller's values, or an empty set when none are given, so the
			// insert never receives a null ContentValues.
			if (values != null)
				tempStoreContentValue = new ContentValues(values);
			else
				tempStoreContentValue = new ContentValues();

			switch (uriMatcher.match(uri)) {
			case 1:
				tableName = "commuters";
				break;
			case 2:
				tableName = "routes";
				break;
			case 3:
				tableName = "stops";
				break;
			case 4:
				tableName = "drivers";
				break;
			case 5:
				tableName = "notifications";
				break;
			/**
			 * Pass table
			 */
			case 6:
				tableName = "passes";
				break;
			/**
			 * review table
			 */
			case 7:
				tableName = "review";
				break;
			/**
			 * RouteRequest table
			 */
			case 8:
				tableName = "routeRequest";
				break;
			/**
			 * Similar route table
			 */
			case 9:
				tableName = "similarRoute";
				break;
			/**
			 * People who join table
			 */
			case 10:
				tableName = "peopleWhoJoin";
				break;
			/**
			 * StopList_OnBoarding table
			 */
			case 11:
				tableName = "stopListOnBoardingTable";
				break;

			/**
			 * LongRouteStopList_OnBoarding table
			 */
			case 12:
				tableName = "longRouteStopListOnBoardingTable";
				break;

			/**
			 * cancelPass table
			 */
			case 14:
				tableName = "cancelPass";
				break;

			/**
			 * legName table
			 */
			case 15:
				tableName = "legName";
				break;

			/**
			 * countryCodes table
			 */
			case 16:
				tableName = "countryCodes";
				break;

			/**
			 * Coupons table
			 */
			case 17:
				tableName = "coupons";
				break;

			/**
			 * Passengers table
			 */
			case 13:
				tableName = "passengers";
				break;
			/**
			 * MyVouchers table
			 */
			case 18:
				tableName = "myVouchers";
				break;
			/**
			 * ActiveVouchers table
			 */
			case 19:
				tableName = "activeVouchers";
				break;
			/**
			 * Amenities table
			 */
			case 20:
				tableName = "amenities";
				break;
			}
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			// db.insert returns -1 when the row is not written, such as on a primary-key clash in
			// routes, stops or cancelPass, and that reaches the SQLException below.
			rowID = db.insert(tableName, null, tempStoreContentValue);

			if (rowID > 0) {
				Uri _uri = ContentUris.withAppendedId(uri, rowID);
				// Notifies on the new row's URI rather than the table URI given by the caller.
				getContext().getContentResolver().notifyChange(_uri, null);
				return _uri;
			}
			// Any row ID not above 0 counts as a failed insert and is reported as an exception,
			// not as a null return.
			throw new SQLException("Failed to insert row into " + uri);
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Only builds the helper; SQLiteOpenHelper opens the file, and runs its own onCreate or
	 * onUpgrade, on the first getReadableDatabase or getWritableDatabase call.
	 */
	@Override
	public boolean onCreate() {
		// we need only one database helper that can be associated with the
		// provider
		databaseHelper = new DatabaseHelper(getContext());
		// Returning true tells the framework the provider loaded.
		return true;
	}

	/**
	 * Picks a table by URI code and runs a SQLiteQueryBuilder query on it, with selection as the
	 * WHERE clause and sortOrder as ORDER BY and no grouping. For codes 2, 11, 15 and 16 a
	 * sortOrder of "Y" in any letter case instead runs selection as a whole SQL statement through
	 * rawQuery, with selectionArgs bound to its ? placeholders, and returns that cursor at once.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteDatabase db;
		Cursor c = null;
		String tableName;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
		case 1:
			tableName = "commuters";
			qb.setTables(tableName);
			break;
		case 2:
			// a sort order of "Y" means the selection is a raw SQL query
			if (sortOrder != null && sortOrder.equalsIgnoreCase("Y")) {
				db = databaseHelper.getReadableDatabase();
				// selection here is a complete SELECT, not a WHERE clause; the cursor is still
				// registered only on this URI for change notices, whatever tables the statement
				// reads.
				c = db.rawQuery(selection, selectionArgs);
				c.setNotificationUri(getContext().getContentResolver(), uri);
				return c;
			} else {
				tableName = "routes";
				qb.setTables(tableName);
				break;
			}
		case 3:
			tableName = "stops";
			qb.setTables(tableName);
			break;
		case 4:
			tableName = "drivers";
			qb.setTables(tableName);
			break;
		case 5:
			tableName = "notifications";
			qb.setTables(tableName);
			break;
		case 6:
			tableName = "passes";
			qb.setTables(tableName);
			break;
		case 7:
			tableName = "review";
			qb.setTables(tableName);
			break;
		case 8:
			tableName = "routeRequest";
			qb.setTables(tableName);
			break;
		case 9:
			tableName = "similarRoute";
			qb.setTables(tableName);
			break;
		case 10:
			tableName = "peopleWhoJoin";
			qb.setTables(tableName);
			break;
		case 11:

			// Same "Y" switch as for routes; any other sortOrder falls through to a plain query on
			// the onboarding stop list.
			if (sortOrder != null && sortOrder.equalsIgnoreCase("Y")) {
				db = databaseHelper.getReadableDatabase();
				c = db.rawQuery(selection, selectionArgs);
				c.setNotificationUri(getContext().getContentResolver(), uri);
				return c;
			} else {
				tableName = "stopListOnBoardingTable";
				qb.setTables(tableName);
				break;
			}
		case 12:
			tableName = "longRouteStopListOnBoardingTable";
			qb.setTables(tableName);
			break;

		case 13:
			tableName = "passengers";
			qb.setTables(tableName);
			break;
		case 14:
			tableName = "cancelPass";
			qb.setTables(tableName);
			break;
		case 15:
			// Same "Y" switch for legName; the raw statement replaces the normal single-table
			// query.
			if (sortOrder != null && sortOrder.equalsIgnoreCase("Y")) {
				db = databaseHelper.getReadableDatabase();
				c = db.rawQuery(selection, selectionArgs);
				c.setNotificationUri(getContext().getContentResolver(), uri);
				return c;
			} else {
				tableName = "legName";
				qb.setTables(tableName);
				break;
			}
		case 16:
			// Same "Y" switch for countryCodes.
			if (sortOrder != null && sortOrder.equalsIgnoreCase("Y")) {
				db = databaseHelper.getReadableDatabase();
				c = db.rawQuery(selection, selectionArgs);
				c.setNotificationUri(getContext().getContentResolver(), uri);
				return c;
			} else {
				tableName = "countryCodes";
				qb.setTables(tableName);
				break;
			}
		case 17:
			tableName = "coupons";
			qb.setTables(tableName);
			break;
		case 18:
			tableName = "myVouchers";
			qb.setTables(tableName);
			break;
		case 19:
			tableName = "activeVouchers";
			qb.setTables(tableName);
			break;
		case 20:
			tableName = "amenities";
			qb.setTables(tableName);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		db = databaseHelper.getReadableDatabase();
		// On this path sortOrder is used as the ORDER BY text, so the value "Y" only means raw SQL
		// for the four codes checked above; a null sortOrder leaves rows in SQLite's own order.
		c = qb.query(db, projection, selection, selectionArgs, null, null,
				sortOrder);
		/**
		 * register to watch a content URI for changes
		 */
		c.setNotificationUri(getContext().getContentResolver(), uri);
		// The cursor belongs to the caller, who must close it.
		return c;
	}

	/**
	 * Applies values to the rows matching selection in the table chosen by the URI code and
	 * returns how many rows changed; with SQLiteDatabase.update a null selection changes every
	 * row. An unknown URI throws before any write.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int rowsAffected = 0;
		switch (uriMatcher.match(uri)) {
		case 1:
			rowsAffected = db.update("commuters", values,
					selection, selectionArgs);
			break;
		case 2:
			rowsAffected = db.update("routes", values,
					selection, selectionArgs);
			break;
		case 3:
			rowsAffected = db.update("stops", values,
					selection, selectionArgs);
			break;
		case 4:
			rowsAffected = db.update("drivers", values,
					selection, selectionArgs);
			break;
		case 5:
			rowsAffected = db.update("notifications",
					values, selection, selectionArgs);
			break;
		case 6:
			rowsAffected = db.update("passes", values,
					selection, selectionArgs);
			break;
		case 7:
			rowsAffected = db.update("review", values,
					selection, selectionArgs);
			break;
		case 8:
			rowsAffected = db.update("routeRequest",
					values, selection, selectionArgs);
			break;
		case 9:
			rowsAffected = db.update("similarRoute",
					values, selection, selectionArgs);
			break;
		case 10:
			rowsAffected = db.update("peopleWhoJoin",
					values, selection, selectionArgs);
			break;
		case 11:
			rowsAffected = db.update(
					"stopListOnBoardingTable", values,
					selection, selectionArgs);
			break;
		case 12:
			rowsAffected = db.update(
					"longRouteStopListOnBoardingTable", values,
					selection, selectionArgs);
			break;

		case 13:
			rowsAffected = db.update("passengers", values,
					selection, selectionArgs);
			break;
		case 14:
			rowsAffected = db.update("cancelPass", values,
					selection, selectionArgs);
			break;
		case 15:
			rowsAffected = db.update("legName", values,
					selection, selectionArgs);
			break;
		case 16:
			rowsAffected = db.update("countryCodes", values,
					selection, selectionArgs);
			break;
		case 17:
			rowsAffected = db.update("coupons", values,
					selection, selectionArgs);
			break;
		case 18:
			rowsAffected = db.update("myVouchers", values,
					selection, selectionArgs);
			break;
		case 19:
			rowsAffected = db.update("activeVouchers", values,
					selection, selectionArgs);
			break;
		case 20:
			rowsAffected = db.update("amenities", values,
					selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies on the URI passed in, even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsAffected;
	}

}
