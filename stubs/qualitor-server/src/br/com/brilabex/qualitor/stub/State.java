/*
 * Stands in for the Qualitor server: the data it holds in memory (seeded from seed.json), its sessions,
 * and the records built from them in the format that loadRecords and every action answer.
 */
package br.com.brilabex.qualitor.stub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class State {

	/** Ticket statuses that are open, and the list code (statusId of loadRecords) of each. */
	static final List<String> OPEN = Arrays.asList("attention", "execution", "verification", "suspended", "approval", "authorization");
	static final int[] CODES = {2001, 2002, 2003, 2005, 2006, 2007};

	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	/** The whole state: the seed's lists (users, tickets, tasks, …), changed in place by the actions. */
	public final JSONObject data;
	/** hashLogin → session {userId, modelId, companyId, customerId, languageId, ticketId (last ticket named)}. */
	public final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
	String baseUrl = "";

	State(JSONObject seed) {
		data = seed;
	}

	// lookups

	public JSONObject find(String list, String key, Object value) throws JSONException {
		JSONArray a = data.getJSONArray(list);
		for (int i = 0; i < a.length(); i++)
			if (String.valueOf(a.getJSONObject(i).opt(key)).equals(String.valueOf(value)))
				return a.getJSONObject(i);
		return null;
	}

	static boolean has(JSONArray a, Object value) {
		for (int i = 0; a != null && i < a.length(); i++)
			if (String.valueOf(a.opt(i)).equals(String.valueOf(value)))
				return true;
		return false;
	}

	static JSONArray arr(JSONObject o, String key) throws JSONException {
		if (!o.has(key))
			o.put(key, new JSONArray());
		return o.getJSONArray(key);
	}

	static JSONObject obj(JSONObject o, String key) throws JSONException {
		if (!o.has(key))
			o.put(key, new JSONObject());
		return o.getJSONObject(key);
	}

	static JSONObject copy(JSONObject o) throws JSONException {
		return new JSONObject(o.toString());
	}

	static boolean contains(String text, String search) {
		return text.toLowerCase().contains(search == null ? "" : search.toLowerCase());
	}

	public JSONObject ticket(String ticketId) throws JSONException {
		return find("tickets", "ticketId", ticketId);
	}

	public JSONObject task(String taskId) throws JSONException {
		return find("tasks", "taskId", taskId);
	}

	JSONObject user(JSONObject session) throws JSONException {
		return find("users", "userId", session.getInt("userId"));
	}

	boolean requester(JSONObject session) {
		return "2".equals(session.optString("modelId"));
	}

	String date(long millis) {
		return dateFormat.format(new Date(millis));
	}

	String now() {
		return date(System.currentTimeMillis());
	}

	long time(String date) {
		try {
			return dateFormat.parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	boolean overdue(JSONObject o) {
		long end = time(o.optString("dtEnd"));
		return end > 0 && end < System.currentTimeMillis();
	}

	String statusName(String status) throws JSONException {
		return data.getJSONObject("statusNames").optString(status, status);
	}

	static int code(String status) {
		int i = OPEN.indexOf(status);
		return i < 0 ? 0 : CODES[i];
	}

	boolean read(JSONObject session, JSONObject o) throws JSONException {
		return has(arr(o, "readBy"), session.getInt("userId"));
	}

	// what a session sees

	/** Requester: its own tickets for the session's customer; technician: the company's tickets assigned to it, or unassigned in one of its teams. */
	boolean visible(JSONObject s, JSONObject t) throws JSONException {
		JSONObject u = user(s);
		if (requester(s))
			return t.optInt("contactId") == u.optInt("contactId") && t.optString("customerId").equals(s.optString("customerId"));
		return t.optString("companyId").equals(s.optString("companyId"))
				&& (t.optInt("userId") == u.getInt("userId") || t.optInt("userId") == 0 && has(u.optJSONArray("teams"), t.optInt("teamId")));
	}

	boolean inList(JSONObject s, JSONObject t, int statusId) throws JSONException {
		String status = t.optString("status");
		boolean finished = requester(s) && status.equals("finished");
		switch (statusId) {
		case 2003: return status.equals("verification") || finished;
		case 2004: case 4002: return OPEN.contains(status) && overdue(t);
		case 4001: return (OPEN.contains(status) || finished) && !read(s, t);
		case 2001: case 2002: case 2005: case 2006: case 2007: return code(status) == statusId;
		case 3001: case 3002: case 3003: return false;
		default: return OPEN.contains(status) || finished;
		}
	}

	boolean inTaskList(JSONObject s, JSONObject k, int statusId) throws JSONException {
		boolean pending = k.optString("status").equals("pending");
		switch (statusId) {
		case 3001: return pending;
		case 3002: case 4002: return pending && overdue(k);
		case 3003: return k.optString("status").equals("executed");
		case 4001: return pending && !read(s, k);
		default: return pending && (statusId < 2001 || statusId > 2007);
		}
	}

	/** The records of a loadRecords list: the session's tickets, then (technicians only) its tasks. */
	JSONArray records(JSONObject s, int statusId, int contactId, String customerId, int take) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray tickets = data.getJSONArray("tickets");
		for (int i = 0; i < tickets.length(); i++) {
			JSONObject t = tickets.getJSONObject(i);
			if (visible(s, t) && inList(s, t, statusId) && requestedBy(t, contactId, customerId))
				out.add(ticketRecord(s, t));
		}
		if (!requester(s)) {
			List<JSONObject> tasks = new ArrayList<JSONObject>();
			JSONArray all = data.getJSONArray("tasks");
			for (int i = 0; i < all.length(); i++) {
				JSONObject k = all.getJSONObject(i), t = ticket(k.optString("ticketId"));
				if (k.optInt("userId") == s.getInt("userId") && t != null && t.optString("companyId").equals(s.optString("companyId"))
						&& inTaskList(s, k, statusId) && requestedBy(t, contactId, customerId))
					tasks.add(k);
			}
			if (statusId == 3003)
				Collections.sort(tasks, (a, b) -> Long.compare(time(b.optString("dtDone")), time(a.optString("dtDone"))));
			for (JSONObject k : tasks)
				out.add(taskRecord(s, k));
		}
		JSONArray a = new JSONArray();
		for (int i = 0; i < out.size() && (take <= 0 || i < take); i++)
			a.put(out.get(i));
		return a;
	}

	static boolean requestedBy(JSONObject t, int contactId, String customerId) {
		return (contactId == -1 || t.optInt("contactId") == contactId) && (customerId == null || customerId.isEmpty() || customerId.equals(t.optString("customerId")));
	}

	// action menus

	List<String> menuCodes(JSONObject s, JSONObject t) throws JSONException {
		List<String> codes = new ArrayList<String>();
		for (String c : data.getJSONObject("menus").getJSONObject(requester(s) ? "2" : "1").optString(t.optString("status")).split(" "))
			if (!c.isEmpty() && !(c.equals("5006") && flowActions(t).length() == 0) && !(c.equals("5007") && tasksOf(t).isEmpty()))
				codes.add(c);
		return codes;
	}

	List<String> taskMenuCodes(JSONObject k) throws JSONException {
		return Arrays.asList(data.getJSONObject("menus").getJSONObject("task").optString(k.optString("status")).split(" "));
	}

	static JSONArray menu(List<String> codes) throws JSONException {
		JSONArray m = new JSONArray();
		for (String c : codes)
			if (!c.isEmpty())
				m.put(new JSONObject().put("menuId", c));
		return m;
	}

	JSONArray flowActions(JSONObject t) throws JSONException {
		JSONArray a = new JSONArray();
		JSONObject stage = find("stages", "stageId", t.optString("stageId"));
		JSONArray next = stage == null ? new JSONArray() : stage.getJSONArray("next");
		for (int i = 0; i < next.length(); i++) {
			JSONObject n = find("stages", "stageId", next.getString(i));
			a.put(new JSONObject().put("stageId", n.getString("stageId")).put("stageName", n.getString("stageName")).put("stageTypeId", n.getString("stageTypeId")));
		}
		return a;
	}

	List<JSONObject> tasksOf(JSONObject t) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = data.getJSONArray("tasks");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).optString("ticketId").equals(t.optString("ticketId")))
				list.add(all.getJSONObject(i));
		return list;
	}

	// records, in the format of loadRecords

	JSONObject ticketRecord(JSONObject s, JSONObject t) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : new String[] {"ticketId", "title", "desc", "sev", "dtCreate", "dtPrev", "dtEnd", "customerId", "contactId", "userId", "teamId", "templateId", "stageId", "suspReasonId"})
			o.put(k, t.opt(k));
		String status = t.optString("status");
		o.put("statusId", code(status)).put("statusName", statusName(status));
		JSONObject template = find("templates", "templateId", t.optString("templateId"));
		if (template != null)
			o.put("typeId", template.optString("typeId")).put("catId", template.optString("catId"));
		JSONObject reason = find("suspReasons", "suspReasonId", t.optString("suspReasonId"));
		if (reason != null)
			o.put("suspName", reason.getString("suspName"));
		o.put("menu", menu(menuCodes(s, t)));
		o.put("flwAct", flowActions(t));
		o.put("flwUpType", data.getJSONArray("flwUpTypes"));
		o.put("att", attachments(t));
		o.put("addInf", addInf(template, obj(t, "addInf")));
		JSONArray ckList = new JSONArray();
		for (int i = 0; i < arr(t, "ckList").length(); i++) {
			JSONObject c = find("checkLists", "ckListId", t.getJSONArray("ckList").getString(i));
			ckList.put(new JSONObject().put("ckListId", c.getString("ckListId")).put("ckListName", c.getString("cklName")));
		}
		o.put("ckList", ckList);
		JSONArray groups = new JSONArray();
		for (JSONObject k : tasksOf(t))
			groups.put(new JSONObject().put("itemCode", "K" + k.getString("taskId")).put("task", new JSONArray().put(new JSONObject()
					.put("taskId", k.getString("taskId")).put("title", k.optString("title")).put("desc", k.optString("desc"))
					.put("statusName", statusName(k.optString("status"))).put("taskChkd", k.optString("status").equals("executed") ? "1" : "0"))));
		o.put("tasks", new JSONArray().put(groups));
		return new JSONObject().put("itemCode", "T" + t.getString("ticketId")).put("read", read(s, t) ? 1 : 0)
				.put("ticketEndDate", t.optString("dtEnd")).put("ticket", new JSONArray().put(o)).put("contact", contact(t));
	}

	JSONObject taskRecord(JSONObject s, JSONObject k) throws JSONException {
		JSONObject o = new JSONObject();
		for (String key : new String[] {"taskId", "ticketId", "title", "desc", "dtCreate", "dtPrev", "dtEnd", "dtDone"})
			o.put(key, k.opt(key));
		o.put("statusName", statusName(k.optString("status"))).put("menu", menu(taskMenuCodes(k)));
		JSONObject t = ticket(k.optString("ticketId"));
		return new JSONObject().put("itemCode", "K" + k.getString("taskId")).put("read", read(s, k) ? 1 : 0)
				.put("ticketEndDate", k.optString("dtEnd")).put("task", new JSONArray().put(o)).put("contact", t == null ? new JSONArray() : contact(t));
	}

	JSONArray contact(JSONObject t) throws JSONException {
		JSONObject c = find("contacts", "contactId", t.optInt("contactId"));
		JSONObject customer = find("customers", "customerId", t.optString("customerId"));
		JSONObject o = new JSONObject();
		if (c != null)
			for (String k : new String[] {"contactId", "name", "email", "adress", "city", "state", "country", "zipCode"})
				o.put(k, c.opt(k));
		else
			o.put("name", customer == null ? "" : customer.getString("customerName")).put("adress", "").put("city", "").put("state", "").put("country", "").put("zipCode", "");
		if (customer != null)
			o.put("customer", new JSONObject().put("customerId", customer.getString("customerId")).put("name", customer.getString("customerName")));
		return new JSONArray().put(o);
	}

	/** The template's additional-information fields, each with its values (addInfValue). */
	JSONArray addInf(JSONObject template, JSONObject values) throws JSONException {
		JSONArray a = new JSONArray();
		JSONArray ids = template == null ? new JSONArray() : template.getJSONArray("addInf");
		for (int i = 0; i < ids.length(); i++) {
			JSONObject f = copy(find("addInfFields", "addInfId", ids.getInt(i)));
			f.put("addInfValue", values.has(ids.getString(i)) ? values.getJSONArray(ids.getString(i)) : new JSONArray());
			a.put(f);
		}
		return a;
	}

	JSONArray attachments(JSONObject t) throws JSONException {
		JSONArray a = new JSONArray(arr(t, "att").toString());
		for (int i = 0; i < a.length(); i++)
			a.getJSONObject(i).remove("fileStr64");
		return a;
	}
}
