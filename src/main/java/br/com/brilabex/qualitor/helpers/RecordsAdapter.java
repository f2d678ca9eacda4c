/*
 * Turns a JSONArray of work records into list rows, each drawn as a ticket or, when no ticket is
 * present, as a task, from the first element of the record's "ticket" or "task" array. getView
 * inflates a fresh row on every call, fills text fields from the JSON, hides fields whose keys are
 * missing, and tags the clickable parts with the entity id and the record's "itemCode". Clicks go
 * through private helpers to the IRecordsAdapterCaller given at construction, which reads those
 * tags back. Depending on sortOption, a group header appears above a row whenever its grouping key
 * differs from the previous item's.
 */
package br.com.brilabex.qualitor.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.brilabex.qualitor.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordsAdapter extends BaseAdapter implements
		View.OnTouchListener
{
	/**
	 * Source of the Context used for inflation and receiver of every click callback; it must
	 * already be able to return a Context when the constructor runs.
	 */
	IRecordsAdapterCaller caller;
	/**
	 * Each element is expected to be a record object that may hold "ticket", "task" and "contact"
	 * arrays, an "itemCode" string and a "ticketEndDate" string; every row and header is computed
	 * from this array by position.
	 */
	public JSONArray items;
	/**
	 * 0 hides group headers, 1 groups by the first contact's zip code, 2 groups by the day part of
	 * "ticketEndDate"; any other value leaves the header as the layout inflates it.
	 */
	private int sortOption;
	/**
	 * Looked up once here and reused by every row, so a language change after construction is not
	 * reflected until a new adapter is built.
	 */
	String addressLabel = "";

	LayoutInflater mLayoutInflater = null;

	public RecordsAdapter(IRecordsAdapterCaller caller, JSONArray items,
						  int sortOption)
	{
		this.items = items;
		this.caller = caller;
		this.sortOption = sortOption;

		this.addressLabel = Globals.GetLanguageItem("AddressLabel", "Address");
		this.mLayoutInflater = (LayoutInflater) caller
				.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		// Counts every element, including ones that getView will render as an empty View.
		return this.items.length();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns null instead of throwing when the element at this position is not a JSON object.
		try
		{
			return this.items.getJSONObject(position);
		} catch (JSONException e)
		{
			return null;
		}
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids are only stable while the array is not reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Fallback returned for records with neither a ticket nor a task, or when a JSON read
		// fails before a layout is inflated.
		View v = new View(this.caller.getContext());

		try
		{
			JSONObject task = null;
			JSONObject ticket = null;
			JSONArray array = null;
			JSONObject record = this.items.getJSONObject(position);
			// Only the first element of each array is used; an empty array leaves the reference
			// null, and a "ticket" value that is not an array throws and ends in the outer catch.
			if (record.has("ticket")
					&& (array = record
							.getJSONArray("ticket")) != null
					&& array.length() > 0)
			{
				ticket = array.getJSONObject(0);
			}
			if (record.has("task")
					&& (array = record
							.getJSONArray("task")) != null
					&& array.length() > 0)
			{
				task = array.getJSONObject(0);
			}

			if (ticket == null && task == null)
			{
				return v;
			}

			// A ticket takes precedence: when both arrays are present the task is ignored and the
			// ticket layout is used.
			if (ticket != null)
			{
				v = this.mLayoutInflater
						.inflate(R.layout.main_rec_ticket, null);
			} else if (task != null)
			{
				v = this.mLayoutInflater.inflate(R.layout.main_rec_task, null);

				TextView txtTitle = (TextView) v
						.findViewById(R.id.main_rec_task_title);
				if (task.has("title"))
				{
					if (task.getString("title").length() > 0)
					{
						// The platform line separator is replaced with a space so a title that
						// contains line breaks still reads as one line in the row.
						txtTitle.setText(
								TextHelper.parseHtml(
										task.getString("title"))
								.replace(System.getProperty("line.separator"),
										" "));
					} else
					{
						// An empty title and a missing title both fall back to the same localized
						// placeholder.
						txtTitle.setText(Globals.GetLanguageItem(
								"NoTitleLabel", "Title not set"));
					}
				} else
				{
					txtTitle.setText(Globals.GetLanguageItem("NoTitleLabel",
							"Title not set"));
				}

				TextView txtId = (TextView) v
						.findViewById(R.id.main_rec_task_id);
				// Optional fields use GONE rather than INVISIBLE so missing values take no space
				// in the row.
				if (task.has("taskId"))
				{
					txtId.setText(task.getString("taskId"));
					txtId.setVisibility(View.VISIBLE);
				} else
				{
					txtId.setVisibility(View.GONE);
				}

				TextView txtStatus = (TextView) v
						.findViewById(R.id.main_rec_task_status_name);
				if (task.has("statusName"))
				{
					txtStatus.setText(task
							.getString("statusName"));
					txtStatus.setVisibility(View.VISIBLE);
				} else
				{
					txtStatus.setVisibility(View.GONE);
				}

				TextView txtDtCreate = (TextView) v
						.findViewById(R.id.main_rec_task_dt_create);
				if (task.has("dtCreate"))
				{
					txtDtCreate
							.setText(task
									.getString("dtCreate"));
					txtDtCreate.setVisibility(View.VISIBLE);
				} else
				{
					txtDtCreate.setVisibility(View.GONE);
				}

				TextView txtDtEnd = (TextView) v
						.findViewById(R.id.main_rec_task_dt_end);
				if (task.has("dtEnd"))
				{
					// The end date is prefixed with a localized label and a single space.
					txtDtEnd.setText(Globals.GetLanguageItem("DTENDLabel",
							"FU:")
							+ " "
							+ task.getString("dtEnd"));
					txtDtEnd.setVisibility(View.VISIBLE);
				} else
				{
					txtDtEnd.setVisibility(View.GONE);
				}

				TextView txtContactName = (TextView) v
						.findViewById(R.id.main_rec_task_contact_name);
				if (record.has("contact"))
				{
					array = record
							.getJSONArray("contact");
				} else
				{
					array = null;
				}
				// Customer name comes from the first contact's nested "customer" object and is
				// hidden when that object or its "name" is missing.
				if (array != null && array.length() > 0)
				{
					txtContactName.setText(array.getJSONObject(0).getString(
							"name"));

					JSONObject customer = null;
					TextView txtCustomerName = (TextView) v
							.findViewById(R.id.main_rec_task_customer_name);
					if (array
							.getJSONObject(0)
							.has("customer"))
					{
						customer = array
								.getJSONObject(0)
								.getJSONObject(
										"customer");
					}
					if (customer != null && customer.has("name"))
					{
						txtCustomerName.setText(customer
								.getString("name"));
						txtCustomerName.setVisibility(View.VISIBLE);
					} else
					{
						txtCustomerName.setVisibility(View.GONE);
					}

				} else
				{
					txtContactName.setVisibility(View.GONE);

					// With no contact, both contact and customer names are hidden.
					v.findViewById(R.id.main_rec_task_customer_name)
							.setVisibility(View.GONE);
				}

				((TextView)v.findViewById(R.id.main_rec_task_address_label)).setText(this.addressLabel);

				// Unlike the display above, taskId and itemCode are read with getString, which
				// throws when the key is absent; the exception reaches the outer catch and the row
				// is returned without its click listeners or group header.
				v.setTag(R.id.main_rec_id,
						task.getString("taskId"));
				v.setTag(R.id.main_rec_item_code,
						record.getString("itemCode"));

				// The resource id main_rec_item_code is both this row's view id and a tag key, so
				// the listener receives the same id and item code that are set on the whole row.
				TableRow tblTaskId = (TableRow) v
						.findViewById(R.id.main_rec_item_code);
				tblTaskId
						.setTag(R.id.main_rec_id,
								task.getString("taskId"));
				tblTaskId
						.setTag(R.id.main_rec_item_code,
								record.getString("itemCode"));
				tblTaskId.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						TaskClick(v);
					}
				});

				TableRow trAddress = (TableRow) v
						.findViewById(R.id.main_rec_task_address_row);
				// The task's address row is shown and made clickable only when the record has at
				// least one contact.
				if (!record.has("contact")
						|| record.getJSONArray(
										"contact")
								.length() <= 0)
				{
					trAddress.setVisibility(View.GONE);
				} else
				{
					trAddress.setTag(R.id.main_rec_id,
							task.getString("taskId"));
					trAddress.setTag(R.id.main_rec_item_code,
							record.getString("itemCode"));
					trAddress.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							TaskAddressClick(v);
						}
					});
				}
			}

			if (ticket != null)
			{
				ImageView imgSync = (ImageView) v
						.findViewById(R.id.main_record_sync);
				// The pending-sync icon shows only when "_pendingSync" is the string "true" and
				// "_errorSync" is absent, null or empty; since the error icon below needs a
				// non-empty "_errorSync", at most one of the two icons is visible.
				if (ticket.has("_pendingSync")
						&& !ticket.isNull("_pendingSync")
						&& ticket.getString("_pendingSync")
								.equals("true")
						&& (!ticket.has("_errorSync")
								|| ticket.isNull("_errorSync") || ticket
								.getString("_errorSync")
								.length() <= 0))
				{
					imgSync.setVisibility(View.VISIBLE);
					imgSync.setTag(
							R.id.main_rec_id,
							ticket.getString("ticketId"));
					imgSync.setTag(R.id.main_rec_item_code,
							record.getString("itemCode"));
					imgSync.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							TicketSyncClick(v);
						}
					});
				} else
				{
					imgSync.setVisibility(View.GONE);
				}

				ImageView imgSyncError = (ImageView) v
						.findViewById(R.id.main_record_syncerror);
				if (ticket.has("_errorSync")
						&& !ticket.isNull("_errorSync")
						&& ticket.getString("_errorSync")
								.length() > 0)
				{
					imgSyncError.setVisibility(View.VISIBLE);
					imgSyncError.setTag(
							R.id.main_rec_id,
							ticket.getString("ticketId"));
					imgSyncError.setTag(R.id.main_rec_item_code,
							record.getString("itemCode"));
					// The error text is stored under the icon's own id so the sync-error handler
					// can read it straight from the clicked view.
					imgSyncError.setTag(R.id.main_record_syncerror,
							ticket.getString("_errorSync"));
					imgSyncError.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							TicketSyncErrorClick(v);
						}
					});
				} else
				{
					imgSyncError.setVisibility(View.GONE);
				}

				TextView txtTitle = (TextView) v
						.findViewById(R.id.main_rec_ticket_title);
				if (ticket.has("title"))
				{
					if (ticket.getString("title").length() > 0)
					{
						txtTitle.setText(
								TextHelper.parseHtml(ticket
										.getString("title"))
								.replace(System.getProperty("line.separator"),
										" "));
					} else
					{
						txtTitle.setText(Globals.GetLanguageItem(
								"NoTitleLabel", "Title not set"));
					}
				} else
				{
					txtTitle.setText(Globals.GetLanguageItem("NoTitleLabel",
							"Title not set"));
				}

				TextView txtId = (TextView) v
						.findViewById(R.id.main_rec_ticket_id);
				if (ticket.has("ticketId"))
				{
					txtId.setText(ticket.getString("ticketId"));
					txtId.setVisibility(View.VISIBLE);
				} else
				{
					txtId.setVisibility(View.GONE);
				}

				TextView txtStatus = (TextView) v
						.findViewById(R.id.main_rec_ticket_status_name);
				if (ticket.has("statusName"))
				{
					txtStatus.setText(ticket
							.getString("statusName"));
					txtStatus.setVisibility(View.VISIBLE);
				} else
				{
					txtStatus.setVisibility(View.GONE);
				}

				TextView txtDtCreate = (TextView) v
						.findViewById(R.id.main_rec_ticket_dt_create);
				if (ticket.has("dtCreate"))
				{
					txtDtCreate
							.setText(ticket
									.getString("dtCreate"));
					txtDtCreate.setVisibility(View.VISIBLE);
				} else
				{
					txtDtCreate.setVisibility(View.GONE);
				}

				TextView txtSev = (TextView) v
						.findViewById(R.id.main_rec_ticket_sev);
				// Severity is shown as its raw string value.
				if (ticket.has("sev"))
				{
					txtSev.setText(ticket.getString("sev"));
					txtSev.setVisibility(View.VISIBLE);
				} else
				{
					txtSev.setVisibility(View.GONE);
				}

				TextView txtDtPrev = (TextView) v
						.findViewById(R.id.main_rec_ticket_dt_prev);
				// Same label-space-value pattern as the end date, using the "DTPREVLabel" language
				// item.
				if (ticket.has("dtPrev"))
				{
					txtDtPrev.setText(Globals.GetLanguageItem("DTPREVLabel",
							"RU:")
							+ " "
							+ ticket.getString("dtPrev"));
					txtDtPrev.setVisibility(View.VISIBLE);
				} else
				{
					txtDtPrev.setVisibility(View.GONE);
				}

				TextView txtDtEnd = (TextView) v
						.findViewById(R.id.main_rec_ticket_dt_end);
				if (ticket.has("dtEnd"))
				{
					txtDtEnd.setText(Globals.GetLanguageItem("DTENDLabel",
							"FU:")
							+ " "
							+ ticket.getString("dtEnd"));
					txtDtEnd.setVisibility(View.VISIBLE);
				} else
				{
					txtDtEnd.setVisibility(View.GONE);
				}

				TextView txtContactName = (TextView) v
						.findViewById(R.id.main_rec_ticket_contact_name);
				if (record.has("contact"))
				{
					array = record
							.getJSONArray("contact");
				} else
				{
					array = null;
				}
				if (array != null && array.length() > 0)
				{
					txtContactName.setText(array.getJSONObject(0).getString(
							"name"));

					JSONObject customer = null;
					TextView txtCustomerName = (TextView) v
							.findViewById(R.id.main_rec_ticket_customer_name);
					if (array
							.getJSONObject(0)
							.has("customer"))
					{
						customer = array
								.getJSONObject(0)
								.getJSONObject(
										"customer");
					}
					if (customer != null && customer.has("name"))
					{
						txtCustomerName.setText(customer
								.getString("name"));
						txtCustomerName.setVisibility(View.VISIBLE);
					} else
					{
						txtCustomerName.setVisibility(View.GONE);
					}

				} else
				{
					txtContactName.setVisibility(View.GONE);

					v.findViewById(R.id.main_rec_ticket_customer_name)
							.setVisibility(View.GONE);
				}

                ((TextView)v.findViewById(R.id.main_rec_ticket_address_label)).setText(this.addressLabel);

				TableRow tblTicketId = (TableRow) v
						.findViewById(R.id.main_rec_item_code);
				tblTicketId.setTag(R.id.main_rec_id,
                        ticket.getString("ticketId"));
				tblTicketId.setTag(R.id.main_rec_item_code, record
						.getString("itemCode"));
				tblTicketId.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						TicketClick(v);
					}
				});

				// Unlike the task branch, the ticket's address row is tagged and made clickable
				// even when the record has no contact.
				TableRow trAddress = (TableRow) v
						.findViewById(R.id.main_rec_ticket_address_row);
				trAddress.setTag(R.id.main_rec_id,
                        ticket.getString("ticketId"));
				trAddress.setTag(R.id.main_rec_item_code, record
						.getString("itemCode"));
				trAddress.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						TicketAddressClick(v);
					}
				});
			}

			// Both header views are looked up in whichever layout was inflated, so each row layout
			// must contain them.
			LinearLayout layoutSeparator = (LinearLayout) v
					.findViewById(R.id.main_rec_group_title_layout);
			TextView txtSeparator = (TextView) v
					.findViewById(R.id.main_rec_group_title_text);
			if (this.sortOption == 0)
			{
				layoutSeparator.setVisibility(View.GONE);
				txtSeparator.setVisibility(View.GONE);
				return v;
			} else if (this.sortOption == 2)
			{
				// Parsing with the input pattern and reformatting to the day pattern drops the
				// time, so two end times on the same day produce equal strings and share one
				// header.
				SimpleDateFormat incomingFormat = new SimpleDateFormat(
						"dd/MM/yyyy HH:mm", Locale.US);
				SimpleDateFormat outFormat = new SimpleDateFormat("dd/MM/yyyy",
						Locale.US);
				// Stays empty when the key is missing, empty or unparsable, so such rows all fall
				// into one group whose header text is empty.
				String currentEndDate = "";
				try
				{
					if (record.has("ticketEndDate") &&
                            record.getString("ticketEndDate").length() > 0)
					{
						currentEndDate = outFormat.format(incomingFormat
								.parse(record
										.getString("ticketEndDate")));
					}
				} catch (JSONException e1)
				{
					e1.printStackTrace();
				} catch (ParseException e)
				{
					e.printStackTrace();
				}

				String previousEndDate = "";
				// The previous item's key is recomputed the same way; any failure leaves it empty
				// and the comparison goes on.
				if (position > 0)
				{
					try
					{
						JSONObject previousRecord = this.items
								.getJSONObject(position - 1);
						if (previousRecord.has("ticketEndDate") &&
                                previousRecord.getString("ticketEndDate").length() > 0)
						{
							previousEndDate = outFormat.format(incomingFormat
									.parse(previousRecord
											.getString("ticketEndDate")));
						}
					} catch (ParseException e)
					{
						e.printStackTrace();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				// The first row always gets a header; later rows show one only when their key
				// differs from the item just above, so each group appears once only if the array
				// is already ordered by that key.
				if (position != 0 && currentEndDate.equals(previousEndDate))
				{
					layoutSeparator.setVisibility(View.GONE);
					txtSeparator.setVisibility(View.GONE);
				} else
				{
					layoutSeparator.setVisibility(View.VISIBLE);
					txtSeparator.setVisibility(View.VISIBLE);

					txtSeparator.setText(currentEndDate);
				}
			} else if (this.sortOption == 1)
			{
				String currentGroup = "";
				try
				{
					if (record.has("contact") &&
                            record.getJSONArray(
							"contact").length() > 0)
					{
						// The zip code is trimmed so values that differ only by surrounding spaces
						// fall into the same group.
						currentGroup = record
								.getJSONArray(
										"contact")
								.getJSONObject(0)
								.getString("zipCode").trim();
					}
				} catch (JSONException e1)
				{
					e1.printStackTrace();
				}

				String previousGroup = "";
				if (position > 0)
				{
					try
					{
						JSONObject previousRecord = this.items
								.getJSONObject(position - 1);
						if (previousRecord.has("contact") &&
								previousRecord.getJSONArray(
										"contact").length() > 0)
						{
							previousGroup = previousRecord
									.getJSONArray(
											"contact")
									.getJSONObject(0)
									.getString("zipCode").trim();
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				if (position != 0 && currentGroup.equals(previousGroup))
				{
					layoutSeparator.setVisibility(View.GONE);
					txtSeparator.setVisibility(View.GONE);
				} else
				{
					layoutSeparator.setVisibility(View.VISIBLE);
					txtSeparator.setVisibility(View.VISIBLE);

					txtSeparator.setText(currentGroup);
				}
			} else
			{
				// Unknown sort options leave the header visibility and text exactly as inflated.
				return v;
			}
		} catch (JSONException e)
		{
			// A JSON failure after inflation returns the partly filled row rather than a blank
			// one.
			e.printStackTrace();
		}

		return v;
	}

	private void TicketClick(View v)
	{
		// Each private helper passes the clicked view, which carries the id and item-code tags,
		// unchanged to the matching caller method.
		this.caller.onTicketClick(v);
	}

	private void TicketSyncClick(View v)
	{
		this.caller.onTicketSyncClick(v);
	}

	private void TicketSyncErrorClick(View v)
	{
		this.caller.onTicketSyncErrorClick(v);
	}

	private void TicketAddressClick(View v)
	{
		this.caller.onTicketAddressClick(v);
	}

	private void TaskClick(View v)
	{
		this.caller.onTaskClick(v);
	}

	private void TaskAddressClick(View v)
	{
		this.caller.onTaskAddressClick(v);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Returning false leaves the touch event unconsumed, so normal click handling still runs.
		return false;
	}
}
