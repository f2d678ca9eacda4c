/*
 * Stands in for the Qualitor server: answers the methods of /ws/mobile/v2/dispatch.php
 * (contract: shared/docs/server-api.md) from the State, changing it as the real server would.
 */
package br.com.brilabex.qualitor.stub;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Dispatcher {

	private static final List<String> TICKET_METHODS = Arrays.asList("SetTicketAddInf", "loadTicketAddInfo", "SetAttachment", "GetAttachment",
			"loadTicketAttachment", "loadTicketFollowUp", "LoadHistory", "SetFollowUp", "SetStartTicket", "SetSendVerificationTicket",
			"SetCompleteVerificationTicket", "SetFinishTicket", "SetBackAttentionTicket", "Setapproveticket", "Setauthorizeticket", "setCancelTicket",
			"SetConfirmClosureTicket", "SetSuspendTicket", "SetTransferTicket", "SetFlow", "SetUpdateTicketTask", "SetTicketCheckList");

	private final State st;

	Dispatcher(State state) {
		st = state;
	}

	static JSONObject reply(int result, String message, Object data) {
		try {
			JSONObject r = new JSONObject().put("Result", result).put("Message", message);
			return data == null ? r : r.put("data", data);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	static JSONObject ok(Object data) {
		return reply(1, "", data);
	}

	static JSONObject fail(String message) {
		return reply(0, message, null);
	}

	JSONObject handle(JSONObject q) {
		synchronized (st) {
			try {
				return dispatch(q.optString("method"), q);
			} catch (Exception e) {
				return fail("Invalid request: " + e);
			}
		}
	}

	private JSONObject dispatch(String method, JSONObject q) throws Exception {
		switch (method) {
		case "Login": return login(q);
		case "GetTranslate": return translate(q);
		case "loadReasonClass": return ok(new JSONObject().put("suspReason", st.data.getJSONArray("suspReasons")).put("attClass", st.data.getJSONArray("attClasses")));
		case "loadDashboard": return ok(withUrls(st.data.getJSONArray("dashboard")));
		case "LoadCompanies": return companies(q);
		case "LoadCustomers": return customers(q);
		case "LoadConnectionProfile": return profile(q);
		case "GetCompanyLogo": return logo(q);
		}
		JSONObject s = st.sessions.get(q.optString("hashLogin"));
		if (s == null)
			return reply(method.equals("loadRecords") ? 99 : 0, "Invalid session: please log in again", null);
		if (q.optString("ticketId").length() > 0)
			s.put("ticketId", q.optString("ticketId"));
		switch (method) {
		case "LoadStats": return ok(new JSONObject().put("newRec", st.records(s, 4001, -1, "", 0).length()).put("overRec", st.records(s, 4002, -1, "", 0).length()));
		case "loadRecords": return ok(st.records(s, q.optInt("statusId", -1), q.optInt("contactId", -1), q.optString("customerId"), q.optInt("takeCount")));
		case "loadMainMenu": return ok(withUrls(st.data.getJSONArray("menu")));
		case "SetReadRecord": return readRecord(s, q);
		case "LoadTicketTemplates": return templates(s);
		case "LoadTemplateAddInf": return templateAddInf(q);
		case "AddTicketByTemplate": return addTicket(s, q);
		case "SetNewPassword": return newPassword(s, q);
		case "LoadUsers": return users(s, q);
		case "LoadTeams": return teams(q);
		case "LoadCheckLists": return checkLists(q);
		case "LoadCheckList": return checkList(s, q);
		case "LoadContact": return contacts(s, q);
		case "LoadCustomerContacts": return customerContacts(q);
		case "SetFinishTask": return taskAction(s, q, "6001", "executed");
		case "SetCancelTask": return taskAction(s, q, "6002", "cancelled");
		case "SetReopenTask": return taskAction(s, q, "6003", "pending");
		}
		if (!TICKET_METHODS.contains(method))
			return fail("Unknown method");
		JSONObject t = st.ticket(q.optString("ticketId"));
		if (t == null)
			return fail("Ticket " + q.optString("ticketId") + " not found");
		switch (method) {
		case "SetTicketAddInf": return setAddInf(s, t, q);
		case "loadTicketAddInfo": return ok(st.addInf(st.find("templates", "templateId", t.optString("templateId")), State.obj(t, "addInf")));
		case "SetAttachment": return setAttachment(s, t, q);
		case "GetAttachment": return getAttachment(t, q);
		case "loadTicketAttachment": return ok(st.attachments(t));
		case "loadTicketFollowUp": return followUps(t);
		case "LoadHistory": return history(t, q);
		case "SetFollowUp": return followUp(s, t, q);
		case "SetStartTicket": return move(s, t, "5001", "execution", "");
		case "SetSendVerificationTicket": return move(s, t, "5002", "verification", "");
		case "SetCompleteVerificationTicket": return move(s, t, "5003", "execution", "");
		case "SetFinishTicket": return move(s, t, "5004", "finished", "");
		case "SetBackAttentionTicket": return move(s, t, "5010", "attention", "");
		case "Setapproveticket": return move(s, t, "5014", "attention", "");
		case "Setauthorizeticket": return move(s, t, "5015", "attention", "");
		case "setCancelTicket": return move(s, t, "5016", "cancelled", "");
		case "SetConfirmClosureTicket": return confirmClosure(s, t, q);
		case "SetSuspendTicket": return suspend(s, t, q);
		case "SetTransferTicket": return transfer(s, t, q);
		case "SetFlow": return flow(s, t, q);
		case "SetUpdateTicketTask": return updateTasks(s, t, q);
		case "SetTicketCheckList": return setCheckList(s, t, q);
		}
		return fail("Unknown method");
	}

	// session-less methods

	private JSONObject login(JSONObject q) throws JSONException {
		String login = q.optString("userName"), password = q.optString("passWord");
		if (login.isEmpty() || password.isEmpty())
			return fail("Type the user and the password");
		JSONObject u = st.find("users", "login", login);
		if (u == null || !u.getString("password").equals(password))
			return fail("Invalid user or password");
		String model = u.getString("modelId"), wanted = q.optString("modelId");
		if (!wanted.isEmpty() && !wanted.equals(model))
			return fail(model.equals("1") ? "This user is a technician: log in as technician" : "This user is not a technician: log in as user");
		JSONObject s = new JSONObject().put("userId", u.getInt("userId")).put("modelId", model).put("languageId", u.optInt("languageId", 1))
				.put("latitude", q.opt("latitude")).put("longitude", q.opt("longitude")).put("location", q.opt("location")).put("devToken", q.opt("devToken"));
		JSONObject session = new JSONObject();
		if (model.equals("1")) {
			JSONArray companies = u.getJSONArray("companies");
			String companyId = q.optString("companyId");
			if (!State.has(companies, companyId)) {
				if (companies.length() > 1)
					return reply(1001, "Choose the company", companyList(companies));
				companyId = companies.getString(0);
			}
			s.put("companyId", companyId);
		} else {
			JSONArray customers = u.getJSONArray("customers");
			String customerId = q.optString("customerId");
			if (!State.has(customers, customerId)) {
				if (customers.length() > 1)
					return reply(1004, "Choose the customer", customerList(customers));
				customerId = customers.getString(0);
			}
			JSONObject customer = st.find("customers", "customerId", customerId);
			s.put("customerId", customerId).put("companyId", customer.getString("companyId"));
			session.put("customerName", customer.getString("customerName"));
		}
		String hash = UUID.randomUUID().toString().replace("-", "");
		st.sessions.put(hash, s);
		JSONObject settings = st.data.getJSONObject("settings");
		session.put("hashLogin", hash).put("changePass", u.optInt("changePass")).put("changePassword", u.optInt("changePassword"))
				.put("changeURL", settings.optBoolean("changeURL")).put("companyId", s.getString("companyId"))
				.put("companyName", st.find("companies", "companyId", s.getString("companyId")).getString("companyName"))
				.put("qualitorVersion", settings.getString("qualitorVersion")).put("userName", u.getString("name"))
				.put("languageId", s.getInt("languageId")).put("newRec", st.records(s, 4001, -1, "", 0).length())
				.put("overRec", st.records(s, 4002, -1, "", 0).length()).put("takeCount", settings.getInt("takeCount"))
				.put("uploadSize", settings.getInt("uploadSize")).put("menuController", u.has("menuController") ? u.getJSONArray("menuController") : new JSONArray());
		return ok(new JSONArray().put(session));
	}

	/** The texts of the languageId asked for; a language the server doesn't hold is refused. */
	private JSONObject translate(JSONObject q) throws JSONException {
		JSONArray a = new JSONArray();
		JSONObject dic = st.data.getJSONObject("translations").optJSONObject(q.optString("languageId"));
		if (dic == null)
			return fail("Unknown language " + q.optString("languageId"));
		for (java.util.Iterator<String> i = dic.keys(); i.hasNext();) {
			String key = i.next();
			a.put(new JSONObject().put("lblId", key).put("str", dic.getString(key)));
		}
		return ok(a);
	}

	/** Dashboard tiles and menu items with their web-page URLs made absolute on this server. */
	private JSONArray withUrls(JSONArray items) throws JSONException {
		JSONArray a = new JSONArray(items.toString());
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).optString("url").startsWith("/"))
				a.getJSONObject(i).put("url", st.baseUrl + a.getJSONObject(i).getString("url"));
		return a;
	}

	private JSONArray companyList(JSONArray ids) throws JSONException {
		JSONArray a = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			JSONObject c = st.find("companies", "companyId", ids.getString(i));
			a.put(new JSONObject().put("companyId", c.getString("companyId")).put("companyName", c.getString("companyName")));
		}
		return a;
	}

	private JSONArray customerList(JSONArray ids) throws JSONException {
		JSONArray a = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			JSONObject c = st.find("customers", "customerId", ids.getString(i));
			a.put(new JSONObject().put("customerId", c.getString("customerId")).put("customerName", c.getString("customerName"))
					.put("companyId", c.getString("companyId")).put("companyName", st.find("companies", "companyId", c.getString("companyId")).getString("companyName")));
		}
		return a;
	}

	private JSONObject companies(JSONObject q) throws JSONException {
		JSONObject u = st.find("users", "login", q.optString("userName"));
		if (u == null)
			return fail("Unknown user");
		if (u.has("companies"))
			return ok(companyList(u.getJSONArray("companies")));
		JSONArray ids = new JSONArray();
		for (int i = 0; i < u.getJSONArray("customers").length(); i++) {
			String id = st.find("customers", "customerId", u.getJSONArray("customers").getString(i)).getString("companyId");
			if (!State.has(ids, id))
				ids.put(id);
		}
		return ok(companyList(ids));
	}

	private JSONObject customers(JSONObject q) throws JSONException {
		JSONObject u = st.find("users", "login", q.optString("userName"));
		if (u == null)
			return fail("Unknown user");
		return ok(customerList(u.has("customers") ? u.getJSONArray("customers") : new JSONArray()));
	}

	private JSONObject profile(JSONObject q) throws JSONException {
		JSONObject p = st.find("profiles", "profileId", q.optString("profileId"));
		if (p == null)
			return fail("Unknown profile");
		p = State.copy(p);
		if (p.getString("profileURL").isEmpty())
			p.put("profileURL", st.baseUrl);
		return ok(new JSONArray().put(p));
	}

	private JSONObject logo(JSONObject q) throws JSONException {
		JSONObject c = st.find("companies", "companyId", q.optString("companyId"));
		if (c == null || !c.has("logo"))
			return fail("No logo for this company");
		return ok(new JSONArray().put(new JSONObject().put("companyImage", c.getString("logo"))));
	}

	// session methods

	private JSONObject readRecord(JSONObject s, JSONObject q) throws JSONException {
		JSONObject o = q.optString("ticketId").length() > 0 ? st.ticket(q.optString("ticketId")) : st.task(q.optString("taskId"));
		if (o == null)
			return fail("Record not found");
		if (!st.read(s, o))
			State.arr(o, "readBy").put(s.getInt("userId"));
		return ok(new JSONArray());
	}

	private JSONObject templates(JSONObject s) throws JSONException {
		JSONArray a = new JSONArray(), all = st.data.getJSONArray("templates");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("companyId").equals(s.getString("companyId")))
				a.put(new JSONObject().put("templateId", all.getJSONObject(i).getString("templateId")).put("templateName", all.getJSONObject(i).getString("templateName")));
		return ok(a);
	}

	private JSONObject templateAddInf(JSONObject q) throws JSONException {
		JSONObject template = st.find("templates", "templateId", q.optString("templateId"));
		return template == null ? fail("Template not found") : ok(st.addInf(template, new JSONObject()));
	}

	private JSONObject addTicket(JSONObject s, JSONObject q) throws JSONException {
		JSONObject template = st.find("templates", "templateId", q.optString("templateId"));
		if (template == null)
			return fail("Choose the template");
		if (q.optString("ticketTitle").trim().isEmpty() || q.optString("ticketDesc").trim().isEmpty())
			return fail("Type the title and the description");
		JSONObject u = st.user(s), t = new JSONObject();
		if (st.requester(s)) {
			t.put("contactId", u.getInt("contactId")).put("customerId", s.getString("customerId")).put("userId", template.optInt("userId"));
		} else {
			JSONObject contact = st.find("contacts", "contactId", q.optInt("contactId", -1));
			String customerId = q.optString("customerId", contact == null ? "" : contact.getString("customerId"));
			if (contact == null && q.has("contactId") || st.find("customers", "customerId", customerId) == null)
				return fail("Choose the requester");
			if (contact != null)
				t.put("contactId", contact.getInt("contactId"));
			t.put("customerId", customerId).put("userId", u.getInt("userId"));
		}
		int id = 0;
		JSONArray tickets = st.data.getJSONArray("tickets"), list = new JSONArray();
		for (int i = 0; i < tickets.length(); i++)
			id = Math.max(id, tickets.getJSONObject(i).getInt("ticketId"));
		long now = System.currentTimeMillis();
		t.put("ticketId", String.valueOf(id + 1)).put("companyId", s.getString("companyId")).put("teamId", template.optInt("teamId"))
				.put("templateId", template.getString("templateId")).put("status", template.optString("status", "attention"))
				.put("title", q.getString("ticketTitle")).put("desc", q.getString("ticketDesc")).put("sev", template.optString("sev"))
				.put("dtCreate", st.now()).put("dtPrev", st.date(now + template.optInt("prevHours") * 3600000L))
				.put("dtEnd", st.date(now + template.optInt("endHours") * 3600000L)).put("stageId", template.opt("stageId"))
				.put("ckList", template.has("ckList") ? new JSONArray(template.getJSONArray("ckList").toString()) : new JSONArray())
				.put("readBy", new JSONArray().put(u.getInt("userId")));
		log(s, t, "Ticket opened: " + template.getString("templateName"));
		list.put(t);
		for (int i = 0; i < tickets.length(); i++)
			list.put(tickets.get(i));
		st.data.put("tickets", list);
		return record(s, t);
	}

	private JSONObject newPassword(JSONObject s, JSONObject q) throws JSONException {
		JSONObject u = st.user(s);
		if (!u.getString("password").equals(q.optString("currentPassword")))
			return fail("The current password is wrong");
		if (q.optString("newPassword").isEmpty())
			return fail("Type the new password");
		u.put("password", q.getString("newPassword")).put("changePassword", 0);
		return reply(1, "Password changed", null);
	}

	private JSONObject users(JSONObject s, JSONObject q) throws JSONException {
		JSONArray a = new JSONArray(), all = st.data.getJSONArray("users");
		for (int i = 0; i < all.length() && a.length() < take(q); i++) {
			JSONObject u = all.getJSONObject(i);
			if (State.has(u.optJSONArray("companies"), s.getString("companyId")) && State.contains(u.getString("name"), q.optString("searchStr")))
				a.put(new JSONObject().put("userId", u.getInt("userId")).put("userName", u.getString("name")));
		}
		return ok(a);
	}

	private JSONObject teams(JSONObject q) throws JSONException {
		JSONArray a = new JSONArray(), all = st.data.getJSONArray("teams");
		for (int i = 0; i < all.length() && a.length() < take(q); i++)
			if (State.contains(all.getJSONObject(i).getString("teamName"), q.optString("searchStr")))
				a.put(State.copy(all.getJSONObject(i)));
		return ok(a);
	}

	private static int take(JSONObject q) {
		return q.optInt("takeCount") > 0 ? q.optInt("takeCount") : Integer.MAX_VALUE;
	}

	private JSONObject checkLists(JSONObject q) throws JSONException {
		JSONArray a = new JSONArray(), all = st.data.getJSONArray("checkLists");
		for (int i = 0; i < all.length() && a.length() < take(q); i++)
			if (State.contains(all.getJSONObject(i).getString("cklName"), q.optString("searchStr")))
				a.put(new JSONObject().put("ckListId", all.getJSONObject(i).getString("ckListId")).put("ckListName", all.getJSONObject(i).getString("cklName")));
		return ok(a);
	}

	/** LoadCheckList carries no ticket: the answers are those of the last ticket this session named. */
	private JSONObject checkList(JSONObject s, JSONObject q) throws JSONException {
		JSONObject c = st.find("checkLists", "ckListId", q.optString("cklId"));
		if (c == null)
			return fail("Check-list not found");
		c = State.copy(c);
		JSONObject t = st.ticket(s.optString("ticketId"));
		JSONObject answers = t == null ? null : t.optJSONObject("ckl");
		JSONObject values = answers == null || !answers.has(c.getString("ckListId")) ? new JSONObject() : answers.getJSONObject(c.getString("ckListId"));
		for (int i = 0; i < c.getJSONArray("item").length(); i++) {
			JSONObject item = c.getJSONArray("item").getJSONObject(i);
			item.put("cklItemValue", values.optString(item.getString("cklItemId")));
		}
		return ok(new JSONArray().put(c));
	}

	private JSONObject contacts(JSONObject s, JSONObject q) throws JSONException {
		JSONArray a = new JSONArray(), all = st.data.getJSONArray("contacts"), customers = st.data.getJSONArray("customers");
		for (int i = 0; i < all.length() && a.length() < take(q); i++) {
			JSONObject c = all.getJSONObject(i), customer = st.find("customers", "customerId", c.getString("customerId"));
			if (customer.getString("companyId").equals(s.getString("companyId")) && State.contains(c.getString("name"), q.optString("searchStr")))
				a.put(new JSONObject().put("contact", new JSONArray().put(new JSONObject().put("contactId", c.getInt("contactId")).put("name", c.getString("name"))
						.put("customer", new JSONObject().put("customerId", customer.getString("customerId")).put("name", customer.getString("customerName"))))));
		}
		for (int i = 0; i < customers.length() && a.length() < take(q); i++) {
			JSONObject customer = customers.getJSONObject(i);
			if (customer.getString("companyId").equals(s.getString("companyId")) && State.contains(customer.getString("customerName"), q.optString("searchStr")))
				a.put(new JSONObject().put("customer", new JSONObject().put("customerId", customer.getString("customerId")).put("name", customer.getString("customerName"))));
		}
		return ok(a);
	}

	private JSONObject customerContacts(JSONObject q) throws JSONException {
		JSONArray a = new JSONArray(), all = st.data.getJSONArray("contacts");
		for (int i = 0; i < all.length() && a.length() < take(q); i++) {
			JSONObject c = all.getJSONObject(i);
			if (c.getString("customerId").equals(q.optString("customerId")) && c.optString("email").length() > 0 && State.contains(c.getString("name"), q.optString("searchStr")))
				a.put(new JSONObject().put("contactId", c.getInt("contactId")).put("contactName", c.getString("name")).put("email", c.getString("email")));
		}
		return ok(a);
	}

	private JSONObject taskAction(JSONObject s, JSONObject q, String code, String status) throws JSONException {
		JSONObject k = st.task(q.optString("taskId"));
		if (k == null)
			return fail("Task " + q.optString("taskId") + " not found");
		if (!st.taskMenuCodes(k).contains(code))
			return fail("This action is not available for task " + k.getString("taskId") + " (" + st.statusName(k.optString("status")) + ")");
		setTaskStatus(k, status);
		return ok(new JSONArray().put(st.taskRecord(s, k)));
	}

	private void setTaskStatus(JSONObject k, String status) throws JSONException {
		k.put("status", status).put("dtDone", status.equals("executed") ? st.now() : null);
	}

	// ticket methods

	/** Every ticket action answers the whole updated record, as loadRecords shows it (server-api.md §0.7). */
	private JSONObject record(JSONObject s, JSONObject t) throws JSONException {
		return ok(new JSONArray().put(st.ticketRecord(s, t)));
	}

	private String refused(JSONObject s, JSONObject t, String code) throws JSONException {
		return st.menuCodes(s, t).contains(code) ? null : "This action is not available for ticket " + t.getString("ticketId") + " (" + st.statusName(t.optString("status")) + ")";
	}

	private JSONObject log(JSONObject s, JSONObject t, String text) throws JSONException {
		return addFollowUp(s, t, "1", text, "", "", "", "N");
	}

	private JSONObject addFollowUp(JSONObject s, JSONObject t, String typeId, String desc, String duration, String start, String end, String solution) throws JSONException {
		JSONArray list = State.arr(t, "flwUp");
		int id = 0;
		for (int i = 0; i < list.length(); i++)
			id = Math.max(id, list.getJSONObject(i).getInt("flwUpId"));
		JSONObject f = new JSONObject().put("flwUpId", String.valueOf(id + 1)).put("dtCreate", st.now()).put("flwUpTypeId", typeId).put("flwUpDesc", desc)
				.put("duration", duration).put("dtStart", start).put("dtEnd", end).put("userName", st.user(s).getString("name")).put("idSolution", solution);
		list.put(f);
		return f;
	}

	private void setStatus(JSONObject s, JSONObject t, String status, String note) throws JSONException {
		t.put("status", status);
		if (!status.equals("suspended"))
			t.remove("suspReasonId");
		if (status.equals("finished") || status.equals("closed") || status.equals("cancelled"))
			t.put("dtDone", st.now());
		log(s, t, "Status: " + st.statusName(status) + note);
	}

	private JSONObject move(JSONObject s, JSONObject t, String code, String status, String note) throws JSONException {
		String refused = refused(s, t, code);
		if (refused != null)
			return fail(refused);
		setStatus(s, t, status, note);
		JSONObject r = record(s, t);
		if (code.equals("5015"))
			r.put("Message", "Ticket " + t.getString("ticketId") + " authorized");
		return r;
	}

	private JSONObject confirmClosure(JSONObject s, JSONObject t, JSONObject q) throws JSONException {
		if (q.optString("actionId").equals("1"))
			return move(s, t, "5012", "closed", "");
		if (!q.optString("actionId").equals("2"))
			return fail("Unknown action " + q.optString("actionId"));
		if (q.optString("actionDesc").trim().isEmpty())
			return fail("Type the reason for reopening the ticket");
		return move(s, t, "5013", "attention", " (reopened: " + q.getString("actionDesc") + ")");
	}

	private JSONObject suspend(JSONObject s, JSONObject t, JSONObject q) throws JSONException {
		String refused = refused(s, t, "5008");
		if (refused != null)
			return fail(refused);
		JSONObject reason = st.find("suspReasons", "suspReasonId", q.optString("suspReasonId"));
		if (reason == null)
			return fail("Choose the reason of the suspension");
		setStatus(s, t, "suspended", " (" + reason.getString("suspName") + ")");
		t.put("suspReasonId", reason.getString("suspReasonId"));
		return record(s, t);
	}

	private JSONObject transfer(JSONObject s, JSONObject t, JSONObject q) throws JSONException {
		String refused = refused(s, t, "5011");
		if (refused != null)
			return fail(refused);
		String userId = q.optString("userId"), teamId = q.optString("teamId");
		JSONObject u = userId.isEmpty() || userId.equals("-1") ? null : st.find("users", "userId", userId);
		JSONObject team = teamId.isEmpty() || teamId.equals("-1") ? null : st.find("teams", "teamId", teamId);
		if (u == null && team == null || u != null && !u.getString("modelId").equals("1"))
			return fail("Choose the user or the team to transfer to");
		if (u != null)
			t.put("userId", u.getInt("userId")).put("teamId", 0);
		else
			t.put("userId", 0).put("teamId", team.getInt("teamId"));
		setStatus(s, t, "attention", " (transferred to " + (u != null ? u.getString("name") : team.getString("teamName")) + ")");
		return record(s, t);
	}

	private JSONObject flow(JSONObject s, JSONObject t, JSONObject q) throws JSONException {
		String refused = refused(s, t, "5006");
		if (refused != null)
			return fail(refused);
		if (!flowHas(t, q.optString("stageId")))
			return fail("This flow action is not available for ticket " + t.getString("ticketId"));
		JSONObject stage = st.find("stages", "stageId", q.getString("stageId"));
		t.put("stageId", stage.getString("stageId"));
		String note = "Flow: " + stage.getString("stageName") + (q.optString("desc").isEmpty() ? "" : " - " + q.getString("desc"));
		if (stage.has("status"))
			setStatus(s, t, stage.getString("status"), " (" + note + ")");
		else
			log(s, t, note);
		return record(s, t);
	}

	private boolean flowHas(JSONObject t, String stageId) throws JSONException {
		JSONArray a = st.flowActions(t);
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getString("stageId").equals(stageId))
				return true;
		return false;
	}

	private JSONObject updateTasks(JSONObject s, JSONObject t, JSONObject q) throws JSONException {
		String refused = refused(s, t, "5007");
		if (refused != null)
			return fail(refused);
		JSONArray values = q.optJSONArray("JsonValues");
		List<JSONObject> tasks = st.tasksOf(t);
		Map<JSONObject, String> changes = new LinkedHashMap<JSONObject, String>();
		for (int i = 0; values != null && i < values.length(); i++) {
			JSONObject v = values.getJSONObject(i), k = st.task(v.optString("taskId"));
			if (k == null || !tasks.contains(k))
				return fail("Task " + v.optString("taskId") + " is not a task of ticket " + t.getString("ticketId"));
			changes.put(k, v.optString("taskChkd"));
		}
		for (Map.Entry<JSONObject, String> c : changes.entrySet()) {
			String status = c.getKey().getString("status");
			if (c.getValue().equals("1") && !status.equals("executed"))
				setTaskStatus(c.getKey(), "executed");
			else if (!c.getValue().equals("1") && status.equals("executed"))
				setTaskStatus(c.getKey(), "pending");
		}
		return record(s, t);
	}

	private JSONObject setCheckList(JSONObject s, JSONObject t, JSONObject q) throws JSONException {
		String refused = refused(s, t, "5009");
		if (refused != null)
			return fail(refused);
		JSONObject json = q.optJSONObject("JsonValues");
		JSONArray values = json == null ? null : json.optJSONArray("checkListValues");
		if (values == null || values.length() == 0)
			return fail("Fill in the check-list");
		Map<String, Map<String, String>> answers = new HashMap<String, Map<String, String>>();
		for (int i = 0; i < values.length(); i++) {
			JSONObject v = values.getJSONObject(i), c = st.find("checkLists", "ckListId", v.optString("cklId")), item = null;
			for (int j = 0; c != null && j < c.getJSONArray("item").length(); j++)
				if (c.getJSONArray("item").getJSONObject(j).getString("cklItemId").equals(v.optString("cklItemId")))
					item = c.getJSONArray("item").getJSONObject(j);
			if (item == null)
				return fail("Unknown check-list item " + v.optString("cklId") + "/" + v.optString("cklItemId"));
			if (item.optString("cklItemReq").equals("1") && v.optString("cklItemValue").trim().isEmpty())
				return fail("Fill in \"" + item.getString("cklItemName") + "\"");
			if (!answers.containsKey(c.getString("ckListId")))
				answers.put(c.getString("ckListId"), new HashMap<String, String>());
			answers.get(c.getString("ckListId")).put(item.getString("cklItemId"), v.optString("cklItemValue"));
		}
		for (Map.Entry<String, Map<String, String>> a : answers.entrySet()) {
			JSONObject stored = State.obj(State.obj(t, "ckl"), a.getKey());
			for (Map.Entry<String, String> v : a.getValue().entrySet())
				stored.put(v.getKey(), v.getValue());
			if (!State.has(State.arr(t, "ckList"), a.getKey()))
				t.getJSONArray("ckList").put(a.getKey());
			log(s, t, "Check-list filled in: " + st.find("checkLists", "ckListId", a.getKey()).getString("cklName"));
		}
		return record(s, t);
	}

	/** Values: text as typed; options by id (single choice) or by name (multiple choice), stored as {value: name, addInfOptId}. */
	private JSONObject setAddInf(JSONObject s, JSONObject t, JSONObject q) throws JSONException {
		JSONObject template = st.find("templates", "templateId", t.optString("templateId"));
		JSONObject json = q.optJSONObject("JsonValues");
		JSONArray values = json == null ? new JSONArray() : json.optJSONArray("addInfValues");
		Map<String, JSONArray> changes = new LinkedHashMap<String, JSONArray>();
		for (int i = 0; values != null && i < values.length(); i++) {
			JSONObject v = values.getJSONObject(i);
			if (!v.has("addInfId"))
				continue;
			JSONObject field = State.has(template == null ? null : template.getJSONArray("addInf"), v.getString("addInfId")) ? st.find("addInfFields", "addInfId", v.getString("addInfId")) : null;
			if (field == null)
				return fail("Unknown additional information " + v.getString("addInfId") + " for ticket " + t.getString("ticketId"));
			if (field.optString("readOnly").equals("1"))
				continue;
			JSONArray in = v.optJSONArray("addInfValue"), stored = new JSONArray();
			for (int j = 0; in != null && j < in.length(); j++) {
				String value = in.optJSONObject(j) == null ? in.optString(j) : in.getJSONObject(j).optString("value");
				if (value.trim().isEmpty())
					continue;
				JSONArray options = field.optJSONArray("addInfOpt");
				if (options == null || options.length() == 0) {
					stored.put(new JSONObject().put("value", value));
					continue;
				}
				JSONObject option = null;
				for (int k = 0; k < options.length(); k++)
					if (options.getJSONObject(k).getString("addInfOptId").equals(value) || options.getJSONObject(k).getString("addInfOptName").equals(value))
						option = options.getJSONObject(k);
				if (option == null)
					return fail("Invalid option \"" + value + "\" for " + field.getString("addInfName"));
				stored.put(new JSONObject().put("value", option.getString("addInfOptName")).put("addInfOptId", option.getString("addInfOptId")));
			}
			if (stored.length() == 0 && field.optString("required").equals("1"))
				return fail("Fill in \"" + field.getString("addInfName") + "\"");
			changes.put(v.getString("addInfId"), stored);
		}
		for (Map.Entry<String, JSONArray> c : changes.entrySet())
			State.obj(t, "addInf").put(c.getKey(), c.getValue());
		return record(s, t);
	}

	private JSONObject setAttachment(JSONObject s, JSONObject t, JSONObject q) throws JSONException {
		if (q.optString("fileName").isEmpty())
			return fail("The file has no name");
		byte[] bytes;
		try {
			bytes = Base64.getMimeDecoder().decode(q.optString("fileStr64"));
		} catch (IllegalArgumentException e) {
			return fail("The file is not valid Base64");
		}
		if (bytes.length == 0)
			return fail("The file is empty");
		JSONArray list = State.arr(t, "att");
		int id = 0;
		for (int i = 0; i < list.length(); i++)
			id = Math.max(id, list.getJSONObject(i).getInt("attId"));
		list.put(new JSONObject().put("attId", id + 1).put("attName", q.getString("fileName")).put("mimeType", q.optString("mimeType", "application/octet-stream"))
				.put("fileSize", bytes.length).put("attClassId", q.optString("classId")).put("idPrivate", q.optString("idPrivate", "0"))
				.put("dtCreate", st.now()).put("userName", st.user(s).getString("name")).put("fileStr64", Base64.getEncoder().encodeToString(bytes)));
		return record(s, t);
	}

	private JSONObject getAttachment(JSONObject t, JSONObject q) throws JSONException {
		JSONArray list = State.arr(t, "att");
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getString("attId").equals(q.optString("attId")))
				return ok(new JSONArray().put(new JSONObject().put("attId", list.getJSONObject(i).getInt("attId")).put("attName", list.getJSONObject(i).getString("attName"))
						.put("mimeType", list.getJSONObject(i).getString("mimeType")).put("fileStr64", list.getJSONObject(i).getString("fileStr64"))));
		return fail("Attachment " + q.optString("attId") + " not found");
	}

	/** Newest first; a long text is cut, and LoadHistory gives it whole. */
	private JSONObject followUps(JSONObject t) throws JSONException {
		JSONArray a = new JSONArray(), list = State.arr(t, "flwUp");
		for (int i = list.length() - 1; i >= 0; i--) {
			JSONObject f = State.copy(list.getJSONObject(i));
			JSONObject type = st.find("flwUpTypes", "flwUpTypeId", f.optString("flwUpTypeId"));
			f.put("flwUpTypeName", type == null ? "" : type.getString("flwUpTypeName"));
			String desc = f.optString("flwUpDesc");
			f.put("idFullDescription", desc.length() > 100 ? "1" : "").put("flwUpDesc", desc.length() > 100 ? desc.substring(0, 100) + "..." : desc);
			a.put(f);
		}
		return ok(a);
	}

	private JSONObject history(JSONObject t, JSONObject q) throws JSONException {
		JSONArray list = State.arr(t, "flwUp");
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getString("flwUpId").equals(q.optString("flwUpId"))) {
				JSONObject f = State.copy(list.getJSONObject(i));
				return ok(f.put("desc", f.optString("flwUpDesc")).put("idFullDescription", ""));
			}
		return fail("Follow-up " + q.optString("flwUpId") + " not found");
	}

	private JSONObject followUp(JSONObject s, JSONObject t, JSONObject q) throws JSONException {
		String refused = refused(s, t, "5005");
		if (refused != null)
			return fail(refused);
		if (st.find("flwUpTypes", "flwUpTypeId", q.optString("followUpTypeId")) == null)
			return fail("Choose the follow-up type");
		JSONObject f = addFollowUp(s, t, q.getString("followUpTypeId"), q.optString("description"), q.optString("duration"),
				q.optString("startDate"), q.optString("endDate"), q.optString("idSolution").equals("Y") ? "Y" : "N");
		if (f.getString("idSolution").equals("Y"))
			t.put("solutionId", f.getString("flwUpId"));
		return record(s, t);
	}
}
