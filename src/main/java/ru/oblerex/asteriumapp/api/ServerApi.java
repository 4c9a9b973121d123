/*
 * Builds one JSON request per remote operation on user objects, hubs, friends, dialogs, geozones
 * and purchases, and hands it to the shared Wire connection with the caller's WireHandler. Each
 * public method packs its parameters into a JSONObject under fixed key names, then wraps it with a
 * method name through callMethodWith, or through callMethod when there are no arguments. dispatch
 * then passes the result to Wire.send. ServerApi holds no state of its own beyond its single
 * instance; request building and delivery live in the Wire singleton. Every method catches any
 * exception, prints it and returns; only sendEmergencyAlert also reports the failure to its
 * handler.
 */
package ru.oblerex.asteriumapp.api;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.core.ContactInfo;
import ru.oblerex.asteriumapp.geozone.GeozoneSnapshot;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.asteriumapp.wire.WireHandler;

public class ServerApi {
	/**
	 * Created eagerly during class initialization, so getInstance needs no locking and always
	 * returns this same object.
	 */
	private static final ServerApi INSTANCE = new ServerApi();
	
	/**
	 * Private so that INSTANCE stays the only ServerApi; callers reach it through getInstance.
	 */
	private ServerApi(){}
	
	/**
	 * Used by the no-argument calls; it passes null as the argument object, so the shape of the
	 * request for that case is decided inside Wire.createRequest.
	 */
	private final JSONObject callMethod(String method) throws JSONException { 
		return Wire.getInstance().createRequest(method, null);
	}
	/**
	 * Pairs the method name with the already built argument object; any JSONException from Wire
	 * surfaces to the calling method's catch block.
	 */
	private final JSONObject callMethodWith(String method, JSONObject arg) throws JSONException {
		return Wire.getInstance().createRequest(method, arg);
	}
	

	public static ServerApi getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Every public method sends through here, so a change to how requests reach Wire has to be
	 * made only once; exceptions from send propagate to the caller's catch.
	 */
	private void dispatch(JSONObject req, WireHandler handler) throws Exception{
		Wire.getInstance().send(req, handler);
	}
	
	/**
	 * Holds one object id and its mask; subscribeForObjects turns each instance into an {oid,
	 * mask} pair in the request list.
	 */
	public static class ObjectSubscription {
		public long oid;
		public long mask;
		/**
		 * The fields are public and mutable, so a subscription can be altered after construction
		 * and before it is passed to subscribeForObjects.
		 */
		public ObjectSubscription(long oid, long mask){this.oid=oid;this.mask=mask;}
	}
	
	public void setObjectHue(long oid, int hue, WireHandler handler){
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			arg.put("hue", hue);
			dispatch(callMethodWith("set_object_hue", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The eco-mode flag is optional: when ecoMode is null the enableEcoMode key is left out
	 * entirely rather than sent as false, while oid and seconds are always present.
	 */
	public void setObjectCheckinPeriod(long oid, long period, Boolean ecoMode, WireHandler handler){
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			arg.put("seconds", period);
			if (ecoMode != null) {
				arg.put("enableEcoMode", ecoMode);
			}
			dispatch(callMethodWith("set_object_checkin_period", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void extendHubCapacity(long hubid, long count, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("hubId", hubid);
			arg.put("capacity", count);
			dispatch(callMethodWith("extend_hub_capacity", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Pages through hub messages; each of the three optional parameters adds its key only when
	 * non-null, so a call with all nulls sends just hubId.
	 */
	public void getHubMessages(long hubId, Boolean isBackward, Long offset, Integer count, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("hubId", hubId);
			// Maps the Boolean to a direction string, so true gives "backward" and false gives
			// "forward"; null omits the key.
			if (isBackward != null) {
				arg.put("direction", isBackward ? "backward" : "forward");
			}
			// offset travels as startId and count as limit.
			if (offset != null) {
				arg.put("startId", offset);
			}
			if (count != null) {
				arg.put("limit", count);
			}
			dispatch(callMethodWith("get_hub_messages", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * count and offset are put without a null check; org.json's put removes the key when the value
	 * is null, so a null count simply omits limit and a null offset omits beforeId.
	 */
	public void getObjectVoiceMails(long oid, Long count, Long offset, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			arg.put("limit", count);
			arg.put("beforeId", offset);
			dispatch(callMethodWith("get_object_voice_mails", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * replyId is optional and only added when non-null; hubId and text are always put, though a
	 * null text is dropped by org.json's put.
	 */
	public void postMessageToHub(long hubId, String text, Long replyId, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("hubId", hubId);
			if (replyId != null) {
				arg.put("replyId", replyId);
			}
			arg.put("text", text);
			dispatch(callMethodWith("post_message_to_hub", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setObjectRegionalSettings(long oid, String timezone, String language, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			arg.put("timezone", timezone);
			arg.put("language", language);
			dispatch(callMethodWith("set_object_regional_settings", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void sendTextMessageToObject(long oid, String text, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			arg.put("text", text);
			dispatch(callMethodWith("send_text_message_to_object", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Wraps the single oid in a one-element oids array and converts both dates to epoch
	 * milliseconds; a null fromDate or toDate throws inside the try, is printed, and no request is
	 * sent.
	 */
	public void getObjectTrackPeriods(long oid, Date fromDate, Date toDate, String timezone, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			JSONArray oids = new JSONArray();
			oids.put(oid);
			arg.put("oids", oids);
			// getTime yields milliseconds since the epoch, so, for example, a Date at one second
			// past the epoch is sent as 1000.
			arg.put("fromDate", fromDate.getTime());
			arg.put("toDate", toDate.getTime());
			arg.put("tz", timezone);
			dispatch(callMethodWith("get_object_track_periods", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a single oid, not an array as getObjectTrackPeriods does, and takes no timezone; dates
	 * are again epoch milliseconds.
	 */
	public void getObjectTrackPoints(long oid, Date fromDate, Date toDate, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			arg.put("fromDate", fromDate.getTime());
			arg.put("toDate", toDate.getTime());
			dispatch(callMethodWith("get_object_track_points", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The ids are appended to the list array in the order of oidList; a null oidList throws in the
	 * loop, which the catch absorbs, so no request is sent.
	 */
	public void shareObjectsWithHub(long hubId, List<Long> oidList, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("hubId", hubId);
			JSONArray arr = new JSONArray();
			arg.put("list", arr);
			for (Long id: oidList) {
				arr.put(id);
			}
			dispatch(callMethodWith("share_objects_with_hub", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The alarms array is passed through as given, with no checks on its contents.
	 */
	public void setObjectAlarmClock(long oid, JSONArray alarms, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			arg.put("alarms", alarms);
			dispatch(callMethodWith("set_object_alarm_clock", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pair supplies both fields: key becomes the hub name and value its description.
	 */
	public void modifyHub(long hubId, Pair newHub, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("hubId", hubId);
			arg.put("name", newHub.key);
			arg.put("desc", newHub.value);
			dispatch(callMethodWith("modify_hub", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a nested card object holding only the fields that settings reports as present; if
	 * none are present, an empty card is still sent.
	 */
	public void changeObjectCard(long oid, DeviceSettings settings, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			JSONObject card = new JSONObject();
			arg.put("card", card);
			if (settings.hasObjectName()) {
				card.put("name", settings.getObjectName());
			}
			if (settings.hasCustomCode()) {
				card.put("customCode", settings.getCustomCode());
			}
			if (settings.hasSimNumber()) {
				// The SIM number is sent under the key simNumber1.
				card.put("simNumber1", settings.getSimNumber());
			}
			dispatch(callMethodWith("change_object_card", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void getSentHubInvites(long hubId, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("hubId", hubId);
			dispatch(callMethodWith("get_sent_hub_invites", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void enableObjectStepCounter(long oid, boolean isEnabled, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			arg.put("enable", isEnabled);
			dispatch(callMethodWith("enable_object_step_counter", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void inviteUserToHub(String skytag, long hubId, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("hubId", hubId);
			arg.put("skytag", skytag);
			dispatch(callMethodWith("invite_user_to_hub", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same paging scheme as getHubMessages, but it addresses a dialog by skytag instead of a hub
	 * by id.
	 */
	public void getDialogMessages(String skytag, Boolean isBackward, Long offset, Integer count, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("skytag", skytag);
			if (isBackward != null) {
				arg.put("direction", isBackward ? "backward" : "forward");
			}
			if (offset != null) {
				arg.put("startId", offset);
			}
			if (count != null) {
				arg.put("limit", count);
			}
			dispatch(callMethodWith("get_dialog_messages", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Coordinates and accuracy are boxed Doubles: a null drops its key through org.json's put,
	 * while a NaN or infinite value makes put throw a JSONException, which lands in the catch
	 * below.
	 */
	public void sendEmergencyAlert(String text, Double latitude, Double longitude, Double accuracy, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("lat", latitude);
			arg.put("lon", longitude);
			arg.put("acc", accuracy);
			arg.put("text", text);
			dispatch(callMethodWith("send_emergency_alert", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
			// The caller learns that the alert was not sent.
			handler.onFailure(-1);
		}
	}

	/**
	 * Sends deviceType, imei, name and coupon; any of these that is null is omitted by org.json's
	 * put rather than sent as null.
	 */
	public void activateObject(String dtype, String imei, String customName, String coupon, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("deviceType", dtype);
			arg.put("imei", imei);
			arg.put("name", customName);
			arg.put("coupon", coupon);
			dispatch(callMethodWith("activate_object", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void sendMessageToUser(String skytag, String text, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("skytag", skytag);
			arg.put("text", text);
			dispatch(callMethodWith("send_message_to_user", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts the domain string and a list array holding every id from domainIDs in the same order.
	 */
	public void getUserFriendshipState(String domain, List<String> domainIDs, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("domain",domain);
			JSONArray ids = new JSONArray();
			arg.put("list", ids);
			for (String id: domainIDs) {
				ids.put(id);
			}
			dispatch(callMethodWith("get_user_friendship_state", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void makeNewObjectPassword(String deviceId, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("deviceId", deviceId);
			dispatch(callMethodWith("make_new_object_password", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts each ObjectSubscription into its own {oid, mask} object in list; an empty list
	 * still sends a request with an empty array.
	 */
	public void subscribeForObjects(List<ObjectSubscription> subs, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			JSONArray arr = new JSONArray();
			arg.put("list", arr);
			// Each subJ is added to arr before its fields are set; the fields are filled in within
			// the same iteration.
			for (ObjectSubscription sub: subs) {
				JSONObject subJ = new JSONObject();
				arr.put(subJ);
				subJ.put("oid", sub.oid);
				subJ.put("mask", sub.mask);
			}
			dispatch(callMethodWith("subscribe_for_objects", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike createCircleGeozone, this includes the zone id so the server can identify which zone
	 * to replace; the remaining fields are the same.
	 */
	public void editCircleGeozone(GeozoneSnapshot newZone, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("id", newZone.getId());
			arg.put("center", newZone.getCenter().toJson());
			arg.put("radius", newZone.getRadius());
			arg.put("name", newZone.getName());
			arg.put("affectAllUserObjects", newZone.isAffectAllUserObjects());
			arg.put("enableLeaveAlert", newZone.isLeaveAlertEnabled());
			arg.put("enableEnterAlert", newZone.isEnterAlertEnabled());
			JSONArray participants = new JSONArray();
			arg.put("objects", participants);
			// tracker.longValue() throws for a null element, which aborts the whole request
			// through the catch.
			for (Long tracker: newZone.getObjects()) {
				participants.put(tracker.longValue());
			}
			dispatch(callMethodWith("edit_circle_geozone", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes no arguments, so the request is built through callMethod with a null argument object.
	 */
	public void getObjectMap(WireHandler handler) {
		try {
			dispatch( callMethod("get_object_map"), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The imsi value is sent under the key id and idHash under hash, together with name and the
	 * paid flag.
	 */
	public void registerSoftwareTracker(boolean isPaid, String imsi, String idHash, String customName, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("name", customName);
			arg.put("id", imsi);
			arg.put("hash", idHash);
			arg.put("paid", isPaid);
			dispatch(callMethodWith("register_software_tracker", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void changeSkytag(boolean isPaid, String newSkytag, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("skytag", newSkytag);
			arg.put("paid", isPaid);
			dispatch(callMethodWith("change_skytag", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same Pair mapping as modifyHub (key to name, value to desc), plus the paid flag and no
	 * hubId, since the hub does not exist yet.
	 */
	public void createHub(boolean isPaid, Pair newHub, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("name", newHub.key);
			arg.put("desc", newHub.value);
			arg.put("paid", isPaid);
			dispatch(callMethodWith("create_hub", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void setAutosharing(boolean isEnabled, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("enable", isEnabled);
			dispatch(callMethodWith("set_autosharing", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts a plain array rather than a List; each entry is appended to list in array order, and
	 * a null array aborts the call through the catch.
	 */
	public void getUserProfile(String[] userToSearch, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			JSONArray arr = new JSONArray();
			arg.put("list", arr);
			for(String user: userToSearch) {
				arr.put(user);
			}
			dispatch(callMethodWith("get_user_profile", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void setObjectRingerVolume(long oid, int volume, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			arg.put("volume", volume);
			dispatch(callMethodWith("set_object_ringer_volume", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void setObjectBonusPoints(long oid, long points, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			arg.put("amount", points);
			dispatch(callMethodWith("set_object_bonus_points", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors getObjectVoiceMails, but sends offset as afterId and calls a different method; null
	 * count or offset again drops its key.
	 */
	public void getObjectVoiceMailsAfter(long oid, Long count, Long offset, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			arg.put("limit", count);
			arg.put("afterId", offset);
			dispatch(callMethodWith("get_object_voice_mails_after", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void requestObjectMonitorCallback(long oid, String myPhoneNumber, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			arg.put("phone", myPhoneNumber);
			dispatch(callMethodWith("request_object_monitor_callback", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The list of oids is built the same way as in shareObjectsWithHub and has the same key
	 * layout, but it is sent to the revoke method.
	 */
	public void revokeObjectsFromHub(long hubId, List<Long> oids, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("hubId", hubId);
			JSONArray arr = new JSONArray();
			arg.put("list", arr);
			for (Long oid: oids) {
				arr.put(oid);
			}
			dispatch(callMethodWith("revoke_objects_from_hub", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void acceptHubInvitation(long hubId, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("hubId", hubId);
			dispatch(callMethodWith("accept_hub_invitation", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void enableObjectRemovalSensor(long oid, boolean isEnabled, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			arg.put("enable", isEnabled);
			dispatch(callMethodWith("enable_object_removal_sensor", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelHubInvitation(String skytag, long hubId, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("hubId", hubId);
			arg.put("skytag", skytag);
			dispatch(callMethodWith("cancel_hub_invitation", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The purchase JSON string is forwarded as an opaque string under signedPurchase along with
	 * its signature; it is not parsed here.
	 */
	public void processPurchase(String purchaseJSONstring, String signature, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			// The domain is fixed, so this method can only report purchases from that one store.
			arg.put("domain", "GOOGLE_PLAY");
			arg.put("signedPurchase", purchaseJSONstring);
			arg.put("signature", signature);
			dispatch(callMethodWith("process_purchase", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteFriend(String skytag, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("skytag", skytag);
			dispatch(callMethodWith("delete_friend", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The center is serialized through its own toJson; unlike editCircleGeozone there is no id,
	 * and the server is left to assign one.
	 */
	public void createCircleGeozone(GeozoneSnapshot geozoneToPost, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("center", geozoneToPost.getCenter().toJson());
			arg.put("radius", geozoneToPost.getRadius());
			arg.put("name", geozoneToPost.getName());
			arg.put("affectAllUserObjects", geozoneToPost.isAffectAllUserObjects());
			arg.put("enableLeaveAlert", geozoneToPost.isLeaveAlertEnabled());
			arg.put("enableEnterAlert", geozoneToPost.isEnterAlertEnabled());
			JSONArray trackers = new JSONArray();
			arg.put("objects", trackers);
			// The enhanced for loop unboxes each element to long, so a null entry throws and
			// cancels the request, as in editCircleGeozone.
			for(long trackerId: geozoneToPost.getObjects()) {
				trackers.put(trackerId);
			}
			dispatch(callMethodWith("create_circle_geozone", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void getHubList(WireHandler handler) {
		try {
			dispatch( callMethod("get_hub_list"), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void getObjectVoiceMail(long oid, long voiceMailId, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			arg.put("mailId", voiceMailId);
			dispatch(callMethodWith("get_object_voice_mail", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void setObjectPrimaryPhoneNumber(long oid, String phone, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			arg.put("phone", phone);
			dispatch(callMethodWith("set_object_primary_phone_number", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each ContactInfo is serialized through its own toJson into phones; setObjectPhonebook and
	 * setObjectPhoneWhitelist build the identical shape and differ only in the method name.
	 */
	public void setObjectSosPhones(long oid, List<ContactInfo> phones, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			JSONArray phoneList = new JSONArray();
			arg.put("phones", phoneList);
			for (ContactInfo phone: phones) {
				phoneList.put(phone.toJson());
			}
			dispatch(callMethodWith("set_object_sos_phones", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void leaveHub(long hubId, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("hubId", hubId);
			dispatch(callMethodWith("leave_hub", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void enableObjectLowBatteryAlert(long oid, boolean isEnabled, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			arg.put("enable", isEnabled);
			dispatch(callMethodWith("enable_object_low_battery_alert", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void findUnassignedObject(String devType, String imei, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("deviceType", devType);
			arg.put("imei", imei);
			dispatch(callMethodWith("find_unassigned_object", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void acceptFriendshipRequest(String skytag, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("skytag", skytag);
			dispatch(callMethodWith("accept_friendship_request", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void getIncomingHubInvites(WireHandler handler) {
		try {
			dispatch(callMethod("get_incoming_hub_invites"), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void setObjectSlavePhoneNumber(long oid, String phone, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			arg.put("phone", phone);
			dispatch(callMethodWith("set_object_slave_phone_number", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void setObjectPhonebook(long oid, List<ContactInfo> phones, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			JSONArray phoneList = new JSONArray();
			arg.put("phones", phoneList);
			for (ContactInfo phone: phones) {
				phoneList.put(phone.toJson());
			}
			dispatch(callMethodWith("set_object_phonebook", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteHub(long hubId, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("hubId", hubId);
			dispatch(callMethodWith("delete_hub", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void enableObjectSmsAlert(long oid, boolean isEnabled, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			arg.put("enable", isEnabled);
			dispatch(callMethodWith("enable_object_sms_alert", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void declineFriendshipRequest(String skytag, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("skytag", skytag);
			dispatch(callMethodWith("decline_friendship_request", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void getFreeTrackerSlots(WireHandler handler) {
		try {
			dispatch( callMethod("get_free_tracker_slots"), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The text parameter is sent under the key content, not text as in sendTextMessageToObject.
	 */
	public void sendVoiceMailToObject(long oid, String text, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			arg.put("content", text);
			dispatch(callMethodWith("send_voice_mail_to_object", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	public void setObjectPhoneWhitelist(long oid, List<ContactInfo> phones, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			JSONArray phoneList = new JSONArray();
			arg.put("phones", phoneList);
			for (ContactInfo phone: phones) {
				phoneList.put(phone.toJson());
			}
			dispatch(callMethodWith("set_object_phone_whitelist", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void declineHubInvitation(long hubId, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("hubId", hubId);
			dispatch(callMethodWith("decline_hub_invitation", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelFriendshipSentRequest(String skytag, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("skytag", skytag);
			dispatch(callMethodWith("cancel_friendship_sent_request", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void getFreeSkytagChanges(WireHandler handler) {
		try {
			dispatch( callMethod("get_free_skytag_changes"), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void getSharedWithHubObjects(long hubId, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("hubId", hubId);
			dispatch(callMethodWith("get_shared_with_hub_objects", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void addUserToBlacklist(String skytag, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("skytag", skytag);
			dispatch(callMethodWith("add_user_to_blacklist", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void getFreeHubSlots(WireHandler handler) {
		try {
			dispatch( callMethod("get_free_hub_slots"), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void getHubUsers(long hubId, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("hubId", hubId);
			dispatch(callMethodWith("get_hub_users", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void removeUserFromBlacklist(String skytag, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("skytag", skytag);
			dispatch(callMethodWith("remove_user_from_blacklist", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void getFriends(WireHandler handler) {
		try {
			dispatch( callMethod("get_friends"), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void getHubObjects(long hubId, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("hubId", hubId);
			dispatch(callMethodWith("get_hub_objects", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void sendFriendshipRequest(String skytag, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("skytag", skytag);
			dispatch(callMethodWith("send_friendship_request", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void getFriendshipRequests(WireHandler handler) {
		try {
			dispatch( callMethod("get_friendship_requests"), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The method name on the wire is set_dialog_message_readed, which differs from this Java
	 * method's name; searches for the server method must use that string.
	 */
	public void markDialogMessageRead(long messageId, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("messageId", messageId);
			dispatch(callMethodWith("set_dialog_message_readed", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The provider is fixed and the registration id is sent as instance, so only that one push
	 * provider can be registered through this call.
	 */
	public void enablePushNotifications(String gcmRegistrationID, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("provider", "Google");
			arg.put("instance", gcmRegistrationID);
			dispatch(callMethodWith("enable_push_notifications", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void getFriendshipSentRequests(WireHandler handler) {
		try {
			dispatch( callMethod("get_friendship_sent_requests"), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the period as a day count under days; no range check is done here.
	 */
	public void buyPremiumAccount(long periodInDays, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("days", periodInDays);
			dispatch(callMethodWith("buy_premium_account", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void getUserBlacklist(WireHandler handler) {
		try {
			dispatch( callMethod("get_user_blacklist"), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void enableObjectFindZummer(long oid, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			dispatch(callMethodWith("enable_object_find_zummer", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void getFriendshipRequestCount(WireHandler handler) {
		try {
			dispatch( callMethod("get_friendship_request_count"), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void clarifyObjectLocation(long oid, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			dispatch(callMethodWith("clarify_object_location", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes an explicit empty JSONObject instead of using callMethod, so the request carries an
	 * empty argument object rather than null.
	 */
	public void getPriceList(WireHandler handler) {
		try {
			dispatch(callMethodWith("get_price_list", new JSONObject()), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void restartObject(long oid, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			dispatch(callMethodWith("restart_object", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like getPriceList, this sends an empty argument object rather than going through callMethod.
	 */
	public void notifyAppShared(WireHandler handler) {
		try {
			dispatch(callMethodWith("notify_app_shared", new JSONObject()), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void shutdownObject(long oid, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			dispatch(callMethodWith("shutdown_object", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void getActivationPriceList(WireHandler handler) {
		try {
			dispatch( callMethod("get_activation_price_list"), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The geozone is identified only by its id, which is the same key editCircleGeozone uses.
	 */
	public void deleteGeozone(long geozoneId, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("id", geozoneId);
			dispatch(callMethodWith("delete_geozone", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void getGeozoneList(WireHandler handler) {
		try {
			dispatch( callMethod("get_geozone_list"), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the oid is sent; as in every method here except sendEmergencyAlert, a failure while
	 * building or dispatching is printed and the handler is never called.
	 */
	public void deleteObject(long oid, WireHandler handler) {
		try {
			JSONObject arg = new JSONObject();
			arg.put("oid", oid);
			dispatch(callMethodWith("delete_object", arg), handler);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
