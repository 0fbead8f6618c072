/*
 * Turns an app deep link, or a JSON payload of link fields, into a RouteMapInfo stored as the
 * profile on AppController, then leaves for MainActivity, another activity, or a stop search.
 * handleDeepLink chooses a handler by the URI host. Each handler fills RouteMapInfo fields from
 * the path segments and calls setProfile before finishing the activity or starting the search. A
 * ProgressDialog passed in is dismissed on the paths that leave the current activity.
 */
package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.obretor.commuter.activity.FbEmailMissingActivity;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.SplashActivity;
import com.obretor.commuter.models.RouteMapInfo;
import com.obretor.commuter.webservices.AppController;

import java.util.Objects;

import app.booking3.AuthFlow;
import app.booking3.QueryBuilder;
import app.booking3.StopLoader;
import network.NetworkChecker;

import org.json.JSONObject;

import app.data.CommuterContract;

public class DeepLinkHandler {

	/**
	 * Used to start intents, finish the task, check the network and reach preferences; the guest
	 * path of handleReferFriend casts it to SplashActivity.
	 */
	Activity activity;

	public DeepLinkHandler(Activity activity)
	{
		if(activity instanceof SplashActivity)
			this.activity = activity;
		else
			this.activity = activity;
	}

	/**
	 * A null or empty link, a link with no host, or an unknown host opens MainActivity. Any
	 * exception thrown while dispatching does the same and is then logged.
	 */
	public void handleDeepLink(String deepLink,ProgressDialog pd)
	{
		try {
			Uri deeplinkUri = null;
			if(deepLink != null && !deepLink.equalsIgnoreCase(""))
				deeplinkUri = Uri.parse(deepLink);
			if(deeplinkUri != null) {
				// A URI with no host makes this switch throw, which the outer catch turns into
				// finishAndOpenMain.
				switch (deeplinkUri.getHost()) {
					// Both hosts share this branch: a first path segment goes to handleMembership,
					// and no segments go to handleCharter. For example, "membership" with no path
					// opens the charter route, and "charter/commuter" opens commuterMembership.
					case "membership":
					case "charter":
						if (deeplinkUri.getPathSegments() != null) {
							if (deeplinkUri.getPathSegments().size() > 0) {
								handleMembership(pd, deeplinkUri.getPathSegments().get(0));
								break;
							} else
								handleCharter(pd);
						}
						break;
					case "requestRoute":
						if (deeplinkUri.getPathSegments() != null)
							handleRequestRoute(pd);
						break;
					// The first segment is the referral code; with no segments no handler runs and
					// the current activity stays open.
					case "referfriend":
						if (deeplinkUri.getPathSegments() != null)
							if (deeplinkUri.getPathSegments().size() > 0)
								if (deeplinkUri.getPathSegments().get(0) != null) {
									String referralCode = deeplinkUri.getPathSegments().get(0);
									if (referralCode != null)
										handleReferFriend(referralCode, pd);
								}
						break;
					case "contactUs":
						if (deeplinkUri.getPathSegments() != null)
							handleContactUs(pd);
						break;
					// Email booking needs a first segment and a network connection; without either
					// it falls back to MainActivity.
					case "bookticketemail":
						if (deeplinkUri.getPathSegments() != null) {
							if (deeplinkUri.getPathSegments().size() > 0) {
								if (deeplinkUri.getPathSegments().get(0) != null) {
									if (NetworkChecker.isOnline(this.activity))
										handleEmailBooking(deeplinkUri, pd);
									else
										finishAndOpenMain(pd);
								} else
									finishAndOpenMain(pd);
							} else
								finishAndOpenMain(pd);
						} else
							finishAndOpenMain(pd);
						break;
					// When offline this falls back to MainActivity; with no segments no handler
					// runs.
					case "bookticketWithCoupon":
						if (deeplinkUri.getPathSegments() != null) {
							if (deeplinkUri.getPathSegments().size() > 0) {
								if (deeplinkUri.getPathSegments().get(0) != null) {
									if (NetworkChecker.isOnline(this.activity))
										handleCouponLink(deeplinkUri, pd);
									else
										finishAndOpenMain(pd);
								}
							}
						}
						break;
					case "bookticket":
						if (deeplinkUri.getPathSegments() != null) {
							if (deeplinkUri.getPathSegments().size() > 0) {
								if (deeplinkUri.getPathSegments().get(0) != null) {
									if (NetworkChecker.isOnline(this.activity))
										handleBookTicket(deeplinkUri, pd);
									else
										finishAndOpenMain(pd);
								} else
									finishAndOpenMain(pd);
							} else
								finishAndOpenMain(pd);
						} else
							finishAndOpenMain(pd);
						break;
					case "referfriendscreen":
						if (deeplinkUri.getPathSegments() != null)
							handleReferFriendScreen(pd);
						break;
					// With no segments, get(0) throws and the outer catch opens MainActivity.
					case "notification":
						if (deeplinkUri.getPathSegments() != null)
							handleNotification(pd, deeplinkUri.getPathSegments().get(0));
						break;
					// The path is ignored; an "sspass" host always leads to the same membership
					// route.
					case "sspass":
						if (deeplinkUri.getPathSegments() != null)
							handleMembership(pd, "sspass");
						else
							finishAndOpenMain(pd);
						break;
					default:
						finishAndOpenMain(pd);
						break;
				}
			}
			else
				finishAndOpenMain(pd);
		} catch (Exception ex) {
			finishAndOpenMain(pd);
			ex.printStackTrace();
		}
	}
	/**
	 * Does nothing unless AppController's prefs are set. finishAffinity closes this activity and
	 * those below it in the task before MainActivity is started, and failures are only logged.
	 */
	private void finishAndOpenMain(ProgressDialog pd) {
		try {
			if(AppController.getInstance().prefs != null) {
				if(pd != null && pd.isShowing())
					pd.dismiss();
				this.activity.finishAffinity();
				Intent intent = new Intent(this.activity, MainActivity.class);
				this.activity.startActivity(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void handleJsonLink(JSONObject jsonObject,ProgressDialog pd){
		try {
			// All five keys are required; one that is missing throws JSONException, which is
			// caught, and then nothing is stored or searched. "source" fills the destination name
			// and "destination" fills the boarding stop. mediaSource and campaign go both into the
			// RouteMapInfo and to AppController's email and phone.
			String link_source =jsonObject.getString("source"),
					link_destination = jsonObject.getString("destination"),
					mediaSource = jsonObject.getString("mediaSource"),
					campaign = jsonObject.getString("campaign"),
					referralCode = jsonObject.getString("deepLinkValue");
			RouteMapInfo searchingTicket = new RouteMapInfo();
			searchingTicket.setDestinationName(link_source);
			searchingTicket.setBoardingStopName(link_destination);
			searchingTicket.setShortName(mediaSource);
			searchingTicket.setSubtitle(campaign);
			searchingTicket.setDeepLinkValue(referralCode);
			AppController.getInstance().setEmail(mediaSource);
			AppController.getInstance().setPhone(campaign);
			AppController.getInstance().setReferralCode(referralCode);
			AppController.getInstance().setProfile(searchingTicket);
			searchStops(searchingTicket,pd);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Chooses fields by segment count. With 1 segment it is the offer code, stored as stopType.
	 * With 3 they are destination, boarding stop and code. With more than 3, a first segment of
	 * "O" or "R" adds image paths. Counts 0 and 2 do nothing.
	 */
	public void handleCouponLink(Uri deeplinkUri,ProgressDialog progressDialog) {
		try {
			int deeplinkUriSize = deeplinkUri.getPathSegments().size();
			RouteMapInfo searchTicket = new RouteMapInfo();
			switch (deeplinkUriSize) {
				case 1:
					String offerCode = deeplinkUri.getPathSegments().get(0);
					AppController.getInstance().setProfile(searchTicket);
					searchTicket.setStopType(offerCode);
					searchStops(searchTicket,progressDialog);
					break;
				case 3:
					searchTicket.setDestinationName(deeplinkUri.getPathSegments().get(0));
					searchTicket.setBoardingStopName(deeplinkUri.getPathSegments().get(1));
					searchTicket.setStopType(deeplinkUri.getPathSegments().get(2));
					AppController.getInstance().setProfile(searchTicket);
					searchStops(searchTicket,progressDialog);
					break;
				default:
					if (deeplinkUriSize > 3) {
						// This is only a provisional value; the "O" and "R" branches below
						// overwrite it. For any other first segment it stays false, and the path
						// and stopType remain unset.
						searchTicket.setActive(Objects.equals(deeplinkUri.getPathSegments().get(0), "R"));
						searchTicket.setDestinationName(deeplinkUri.getPathSegments().get(1));
						searchTicket.setBoardingStopName(deeplinkUri.getPathSegments().get(2));
						if (deeplinkUri.getPathSegments().get(0).equals("O")) {
							searchTicket.setActive(false);
							// "O" needs at least 7 segments: 3 to 5 form the icon path and 6 is
							// the code; fewer throws, is logged, and leaves the activity open.
							String occasionUrl1 = deeplinkUri.getPathSegments().get(3) + "/" + deeplinkUri.getPathSegments().get(4) + "/" + deeplinkUri.getPathSegments().get(5);
							searchTicket.setIconUrl(occasionUrl1);
							searchTicket.setStopType(deeplinkUri.getPathSegments().get(6));
						}
						else if (deeplinkUri.getPathSegments().get(0).equals("R")) {
							searchTicket.setActive(true);
							// "R" needs 10 segments. For example, R/A/B/s1/s2/s3/e1/e2/e3/X gives
							// destination A, boarding stop B, iconUrl "s1/s2/s3", endLocationText
							// "e1/e2/e3" and stopType X.
							String startImage = deeplinkUri.getPathSegments().get(3) + "/" + deeplinkUri.getPathSegments().get(4) + "/" + deeplinkUri.getPathSegments().get(5);
							String endImage = deeplinkUri.getPathSegments().get(6) + "/" + deeplinkUri.getPathSegments().get(7) + "/" + deeplinkUri.getPathSegments().get(8);
							searchTicket.setIconUrl(startImage);
							searchTicket.setEndLocationText(endImage);
							searchTicket.setStopType(deeplinkUri.getPathSegments().get(9));
						}
						AppController.getInstance().setProfile(searchTicket);
						searchStops(searchTicket,progressDialog);
					}
					break;
			}

		} catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Reads a booking route from the path. The "O" and "R" forms are the same as in
	 * handleCouponLink, but with no coupon code. A single segment opens MainActivity instead of
	 * searching, and any failure also falls back to MainActivity.
	 */
	private void handleBookTicket(Uri deeplinkUri,ProgressDialog progressDialog){
		try {
			int deeplinkUriSize = deeplinkUri.getPathSegments().size();
			RouteMapInfo ticketInfo = new RouteMapInfo();
			switch (deeplinkUriSize) {
				case 2:
					// Two segments are read two ways. A first segment longer than one character
					// means destination and boarding stop. A one-character first segment becomes
					// stopName, and the second marks the route active only when it equals "R",
					// case-sensitively.
					if (deeplinkUri.getPathSegments().get(0).length() > 1){
						ticketInfo.setDestinationName(deeplinkUri.getPathSegments().get(0));
						ticketInfo.setBoardingStopName(deeplinkUri.getPathSegments().get(1));
					} else {
						// Because stopName is now non-null, searchStops keeps this stopName and
						// the active flag as set here instead of replacing them.
						ticketInfo.setStopName(deeplinkUri.getPathSegments().get(0));
						ticketInfo.setActive(Objects.equals(deeplinkUri.getPathSegments().get(1), "R"));
					}
					AppController.getInstance().setProfile(ticketInfo);
					searchStops(ticketInfo,progressDialog);
					break;
				case 3:
					// For example, "bookticket/R/A/B" gives active true, destination A and
					// boarding stop B; any first segment other than "R" gives false.
					ticketInfo.setActive(Objects.equals(deeplinkUri.getPathSegments().get(0), "R"));
					ticketInfo.setDestinationName(deeplinkUri.getPathSegments().get(1));
					ticketInfo.setBoardingStopName(deeplinkUri.getPathSegments().get(2));
					AppController.getInstance().setProfile(ticketInfo);
					searchStops(ticketInfo, progressDialog);
					break;
				default:
					if (deeplinkUriSize > 3) {
						if (deeplinkUri.getPathSegments().get(0).equals("O")) {
							ticketInfo.setActive(false);
							String occasionUrl1 = deeplinkUri.getPathSegments().get(3) + "/" + deeplinkUri.getPathSegments().get(4) + "/" + deeplinkUri.getPathSegments().get(5);
							ticketInfo.setIconUrl(occasionUrl1);
							ticketInfo.setDestinationName(deeplinkUri.getPathSegments().get(1));
							ticketInfo.setBoardingStopName(deeplinkUri.getPathSegments().get(2));
						}
						else if (deeplinkUri.getPathSegments().get(0).equals("R")) {
							ticketInfo.setActive(true);
							String startImage = deeplinkUri.getPathSegments().get(3) + "/" + deeplinkUri.getPathSegments().get(4) + "/" + deeplinkUri.getPathSegments().get(5);
							String endImage = deeplinkUri.getPathSegments().get(6) + "/" + deeplinkUri.getPathSegments().get(7) + "/" + deeplinkUri.getPathSegments().get(8);
							ticketInfo.setIconUrl(startImage);
							ticketInfo.setEndLocationText(endImage);
							ticketInfo.setDestinationName(deeplinkUri.getPathSegments().get(1));
							ticketInfo.setBoardingStopName(deeplinkUri.getPathSegments().get(2));
						}
						else {
							// Any other first segment with four or more segments is read as
							// destination, boarding stop, short name and subtitle, and the first
							// two also become AppController's email and phone.
							ticketInfo.setDestinationName(deeplinkUri.getPathSegments().get(0));
							ticketInfo.setBoardingStopName(deeplinkUri.getPathSegments().get(1));
							ticketInfo.setShortName(deeplinkUri.getPathSegments().get(2));
							ticketInfo.setSubtitle(deeplinkUri.getPathSegments().get(3));
							AppController.getInstance().setEmail(deeplinkUri.getPathSegments().get(0));
							AppController.getInstance().setPhone(deeplinkUri.getPathSegments().get(1));
						}
						AppController.getInstance().setProfile(ticketInfo);
						searchStops(ticketInfo,progressDialog);
					} else {
						// Only a one-segment path reaches here; the segment itself is ignored, and
						// the profile gets stopName "L" and inactive before MainActivity opens.
						setRouteFlags(ticketInfo, false, "I");
						AppController.getInstance().setProfile(ticketInfo);
						finishAndOpenMain(progressDialog);
					}
					break;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			finishAndOpenMain(progressDialog);
		}
	}
	/**
	 * A link that named no route type gets "L", keeping the round trip it set; a route type and
	 * round trip that the link set are kept as they are for the fetch.
	 */
	public void searchStops(RouteMapInfo routeMapInfo, ProgressDialog pd) {
		try {
			// The loader targets the long-route stop list; the profile is stored again after the
			// flags may have changed, and only then does the fetch start, with the session query
			// appended to the URL.
			StopLoader stopLoader = new StopLoader(activity, CommuterContract.LONG_ROUTE_STOP_LIST_URI);
			if (routeMapInfo.getStopName() == null)
				setRouteFlags(routeMapInfo, false, routeMapInfo.isActive() ? "R" : "L");
			AppController.getInstance().setProfile(routeMapInfo);
			stopLoader.fetch("https://api.busline.example/busline/wsapi/commuter/search/stops" + new QueryBuilder().sessionQuery(), pd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Uses AppController's prefs only as a gate; the guest flag comes from the app's named private
	 * preferences. Guests go to FbEmailMissingActivity with deeplinkFlow set, and the activity
	 * must then be a SplashActivity to be marked handled. Other users get routeId "myProfile" and
	 * MainActivity with CLEAR_TOP.
	 */
	private void handleReferFriend(String referralcode,ProgressDialog progressDialog){
		try {
			RouteMapInfo referrerFriendInfo = new RouteMapInfo();
			referrerFriendInfo.setStopId(referralcode);
			AppController.getInstance().setProfile(referrerFriendInfo);
			if (AppController.getInstance().prefs != null) {
				this.activity.getApplicationContext();
				SharedPreferences prefs = this.activity.getSharedPreferences(
						"ObreTorCommuterPreferences", Context.MODE_PRIVATE);
				Boolean isGuestLogin = prefs.getBoolean("isGuestLogin", false);
				if (isGuestLogin) {
					Intent intent = new Intent(this.activity, FbEmailMissingActivity.class);
					intent.putExtra("deeplinkFlow", true);
					this.activity.startActivity(intent);
					this.activity.finish();
					((SplashActivity)activity).markDeepLinkHandled();
				} else
				{
					referrerFriendInfo.setRouteId("myProfile");
					Log.d("DeepLinkingTag","came here !!");
					Intent intent = new Intent(this.activity, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					this.activity.startActivity(intent);
					this.activity.finish();
				}
				// The dialog is dismissed only after the next activity is started; when
				// AppController's prefs are null, nothing at all happens.
				if (progressDialog != null)
					if (progressDialog.isShowing())
						progressDialog.dismiss();
			}
		}
		catch(Exception e){e.printStackTrace();}
	}
	private void handleContactUs(ProgressDialog pd){
		try {
			RouteMapInfo contactUsInfo = new RouteMapInfo();
			contactUsInfo.setRouteId("contactUs");
			AppController.getInstance().setProfile(contactUsInfo);
			finishAndOpenMain(pd);
		}
		catch(Exception e){e.printStackTrace();}
	}
	/**
	 * Stores the first segment as the profile label, then closes the task's activities through
	 * finishIfLoggedIn without opening MainActivity, and hands that same segment to
	 * AuthFlow.verify.
	 */
	private void handleEmailBooking(Uri deeplinkUri,ProgressDialog pd){
		try {
			Log.d("#DeepLinkDebug", "deeplink path is = " + deeplinkUri.getPathSegments().get(0));
			RouteMapInfo emailBookingInfo = new RouteMapInfo();
			emailBookingInfo.setLabel(deeplinkUri.getPathSegments().get(0));
			AppController.getInstance().setProfile(emailBookingInfo);
			finishIfLoggedIn(pd);
			new AuthFlow(this.activity).verify(deeplinkUri.getPathSegments().get(0));
		}
		catch(Exception e){e.printStackTrace();}
	}
	/**
	 * Matching ignores case: "sspass" and "commuter" have their own routes, and any other value
	 * becomes intercityMembership. For example, "charter/xyz" leads to intercityMembership.
	 */
	private void handleMembership(ProgressDialog pd,String membershipType){
		RouteMapInfo membership = new RouteMapInfo();
		if(membershipType.equalsIgnoreCase("sspass"))
			membership.setRouteId("sspass");
		else if(membershipType.equalsIgnoreCase("commuter"))
			membership.setRouteId("commuterMembership");
		else
			membership.setRouteId("intercityMembership");
		AppController.getInstance().setProfile(membership);
		finishAndOpenMain(pd);
	}
	private void handleCharter(ProgressDialog pd){
		RouteMapInfo charter = new RouteMapInfo();
		charter.setRouteId("charter");
		AppController.getInstance().setProfile(charter);
		finishAndOpenMain(pd);
	}	
	private void handleRequestRoute(ProgressDialog pd){
		try {
			RouteMapInfo requestRouteInfo = new RouteMapInfo();
			requestRouteInfo.setRouteId("requestRoute");
			AppController.getInstance().setProfile(requestRouteInfo);
			finishAndOpenMain(pd);
		}
		catch(Exception e){e.printStackTrace();}
	}
	/**
	 * Only a segment equal to "notification", in any case, sets the route id; any other segment
	 * still stores a profile without a route id and opens MainActivity.
	 */
	private void handleNotification(ProgressDialog pd, String notification) {
		RouteMapInfo routemapinfo = new RouteMapInfo();
		if(notification.equalsIgnoreCase("notification"))
			routemapinfo.setRouteId("notification");
		AppController.getInstance().setProfile(routemapinfo);
		finishAndOpenMain(pd);
	}
	private void handleReferFriendScreen(ProgressDialog pd){
		try {
			RouteMapInfo referFriendScreenInfo = new RouteMapInfo();
			referFriendScreenInfo.setRouteId("referFriendScreen");
			AppController.getInstance().setProfile(referFriendScreenInfo);
			finishAndOpenMain(pd);
		}
		catch(Exception e){e.printStackTrace();}
	}
	/**
	 * Works like finishAndOpenMain but starts nothing, so the caller must start the next screen
	 * itself.
	 */
	private void finishIfLoggedIn(ProgressDialog pd){
		try{
			if(AppController.getInstance().prefs != null){
				if(pd != null)
					if(pd.isShowing())
						pd.dismiss();
				this.activity.finishAffinity();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Only the flag "R" in any case marks the route active. Every call in this class passes
	 * charter as false, so it sets stopName to "L".
	 */
	private void setRouteFlags(RouteMapInfo ticketInfo,boolean charter,String flag){
		if(charter){
			ticketInfo.setStopName("C");
		} else {
			ticketInfo.setStopName("L");
		}
		if (flag.equalsIgnoreCase("R"))
			ticketInfo.setActive(true);
		else
			ticketInfo.setActive(false);
	}
}
