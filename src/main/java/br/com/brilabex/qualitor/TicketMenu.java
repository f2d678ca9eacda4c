/*
 * Builds and runs the option menu of a ticket screen. onCreateView inflates the layout, binds
 * sixteen option rows with their labels and separators, sets each label from the language table,
 * and wires fifteen of the rows to actions on the host Ticket activity. RefreshMenus later decides
 * which rows are visible by reading the "menu" array of ticket.jsonTicket. When option 5006 is
 * listed and "flwAct" exists, it also fills a flow list. Every wired row passes the same gate
 * before acting: the menu must be expanded, the app must be online and not in offline login, and
 * the ticket must have no pending sync. onCreateView must run before RefreshMenus,
 * getTicketMenuWidth or getContext, because it sets every view field and the ticket reference they
 * read.
 */
package br.com.brilabex.qualitor;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.ITicketMenuFlowItemAdapterCaller;
import br.com.brilabex.qualitor.helpers.ListViewHelper;
import br.com.brilabex.qualitor.helpers.TicketMenuFlowItemAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that is also the caller object for TicketMenuFlowItemAdapter. RefreshMenus passes this
 * instance to the adapter, and onMenuFlowItemClick is the interface method that turns a chosen
 * flow stage into a call on the host activity.
 */
public class TicketMenu extends Fragment implements ITicketMenuFlowItemAdapterCaller {

    /**
     * Root view inflated from ticket_menu in onCreateView and returned as the fragment's view.
     * Every other view field is looked up inside it, so it is the single owner of the menu's
     * widgets.
     */
    public View menu;
    /**
     * Starting point of the width walk in getTicketMenuWidth. While it is null, that method
     * returns 0 without measuring anything.
     */
    public LinearLayout menuContainer;

    /**
     * Clickable rows, one per menu id from 5001 to 5016. The visibility RefreshMenus gives each
     * row is the value its label and its separator copy at the end of that method.
     */
    TableRow menuOption5001_row,
            menuOption5002_row,
            menuOption5003_row,
            menuOption5004_row,
            menuOption5005_row,
            menuOption5006_row,
            menuOption5007_row,
            menuOption5008_row,
            menuOption5009_row,
            menuOption5010_row,
            menuOption5011_row,
            menuOption5012_row,
            menuOption5013_row,
            menuOption5014_row,
            menuOption5015_row,
            menuOption5016_row;

    /**
     * Label views for the sixteen options. If one is absent from the layout, onCreateView skips
     * both its text and the click listener of the matching row.
     */
    TextView menuOption5001,
            menuOption5002,
            menuOption5003,
            menuOption5004,
            menuOption5005,
            menuOption5006,
            menuOption5007,
            menuOption5008,
            menuOption5009,
            menuOption5010,
            menuOption5011,
            menuOption5012,
            menuOption5013,
            menuOption5014,
            menuOption5015,
            menuOption5016;

    /**
     * Separator rows paired by number with the option rows. They are never clicked and are shown
     * or hidden together with their row in RefreshMenus.
     */
    TableRow menuSeparator5001,
            menuSeparator5002,
            menuSeparator5003,
            menuSeparator5004,
            menuSeparator5005,
            menuSeparator5006,
            menuSeparator5007,
            menuSeparator5008,
            menuSeparator5009,
            menuSeparator5010,
            menuSeparator5011,
            menuSeparator5012,
            menuSeparator5013,
            menuSeparator5014,
            menuSeparator5015,
            menuSeparator5016;

    /**
     * List of flow stages shown under option 5006. It gets an adapter only in RefreshMenus, and
     * only when the ticket JSON has a "flwAct" entry. Until then getTicketMenuWidth finds no
     * adapter on it and adds nothing.
     */
    ListView menuOptionFlowList;

    /**
     * Cached menu width, where -1 means unknown. Any other value is returned unchanged by
     * getTicketMenuWidth, with no measuring.
     */
    private int ticketMenuWidth = -1;
    /**
     * Application object cast to Globals. Click handlers read its hasConnection and
     * globalLoginOffLine flags and fetch message text through it.
     */
    Globals appDelegate = null;
    /**
     * Host activity, taken from the container's context. It supplies jsonTicket, the
     * isMenuExpanded flag, showInformation and every action the menu triggers.
     */
    Ticket ticket = null;

    /**
     * Inflates the menu, binds all view fields and installs the row listeners, then returns the
     * root. Row visibility stays as the layout defines it until RefreshMenus runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // container must be non-null and its context must be a Ticket, or this line throws a
        // NullPointerException or ClassCastException. The fragment can therefore only be placed
        // inside that activity's layout.
        ticket = (Ticket) container.getContext();
        // Requires the application class to be Globals; otherwise the cast throws.
        appDelegate = (Globals) ticket.getApplicationContext();
        // attachToRoot is false, so this call does not add the view to the container. The fragment
        // system does that once the view is returned.
        menu = inflater.inflate(R.layout.ticket_menu, container, false);

        // Only getTicketMenuWidth uses this container, as the root of its measurement walk.
        menuContainer = (LinearLayout) menu.findViewById(R.id.menu_container);

        // The flow list has no adapter yet; RefreshMenus creates one.
        menuOptionFlowList = (ListView) menu.findViewById(R.id.MenuOptionFlowList);

        // findViewById returns null for an id missing from ticket_menu. The null checks on these
        // labels further down rely on that to skip an option entirely.
        menuOption5001 = (TextView) menu.findViewById(R.id.MenuOption5001_TextView);
        menuOption5002 = (TextView) menu.findViewById(R.id.MenuOption5002_TextView);
        menuOption5003 = (TextView) menu.findViewById(R.id.MenuOption5003_TextView);
        menuOption5004 = (TextView) menu.findViewById(R.id.MenuOption5004_TextView);
        menuOption5005 = (TextView) menu.findViewById(R.id.MenuOption5005_TextView);
        menuOption5006 = (TextView) menu.findViewById(R.id.MenuOption5006_TextView);
        menuOption5007 = (TextView) menu.findViewById(R.id.MenuOption5007_TextView);
        menuOption5008 = (TextView) menu.findViewById(R.id.MenuOption5008_TextView);
        menuOption5009 = (TextView) menu.findViewById(R.id.MenuOption5009_TextView);
        menuOption5010 = (TextView) menu.findViewById(R.id.MenuOption5010_TextView);
        menuOption5011 = (TextView) menu.findViewById(R.id.MenuOption5011_TextView);
        menuOption5012 = (TextView) menu.findViewById(R.id.MenuOption5012_TextView);
        menuOption5013 = (TextView) menu.findViewById(R.id.MenuOption5013_TextView);
        menuOption5014 = (TextView) menu.findViewById(R.id.MenuOption5014_TextView);
        menuOption5015 = (TextView) menu.findViewById(R.id.MenuOption5015_TextView);
        menuOption5016 = (TextView) menu.findViewById(R.id.MenuOption5016_TextView);

        // Rows are the click targets. The TextView with the same number only carries the text.
        menuOption5001_row = (TableRow) menu.findViewById(R.id.MenuOption5001_TableRow);
        menuOption5002_row = (TableRow) menu.findViewById(R.id.MenuOption5002_TableRow);
        menuOption5003_row = (TableRow) menu.findViewById(R.id.MenuOption5003_TableRow);
        menuOption5004_row = (TableRow) menu.findViewById(R.id.MenuOption5004_TableRow);
        menuOption5005_row = (TableRow) menu.findViewById(R.id.MenuOption5005_TableRow);
        menuOption5006_row = (TableRow) menu.findViewById(R.id.MenuOption5006_TableRow);
        menuOption5007_row = (TableRow) menu.findViewById(R.id.MenuOption5007_TableRow);
        menuOption5008_row = (TableRow) menu.findViewById(R.id.MenuOption5008_TableRow);
        menuOption5009_row = (TableRow) menu.findViewById(R.id.MenuOption5009_TableRow);
        menuOption5010_row = (TableRow) menu.findViewById(R.id.MenuOption5010_TableRow);
        menuOption5011_row = (TableRow) menu.findViewById(R.id.MenuOption5011_TableRow);
        menuOption5012_row = (TableRow) menu.findViewById(R.id.MenuOption5012_TableRow);
        menuOption5013_row = (TableRow) menu.findViewById(R.id.MenuOption5013_TableRow);
        menuOption5014_row = (TableRow) menu.findViewById(R.id.MenuOption5014_TableRow);
        menuOption5015_row = (TableRow) menu.findViewById(R.id.MenuOption5015_TableRow);
        menuOption5016_row = (TableRow) menu.findViewById(R.id.MenuOption5016_TableRow);

        // Separators only have their visibility changed, in RefreshMenus, where each one follows
        // the row of the same number.
        menuSeparator5001 = (TableRow) menu.findViewById(R.id.MenuSeparator5001);
        menuSeparator5002 = (TableRow) menu.findViewById(R.id.MenuSeparator5002);
        menuSeparator5003 = (TableRow) menu.findViewById(R.id.MenuSeparator5003);
        menuSeparator5004 = (TableRow) menu.findViewById(R.id.MenuSeparator5004);
        menuSeparator5005 = (TableRow) menu.findViewById(R.id.MenuSeparator5005);
        menuSeparator5006 = (TableRow) menu.findViewById(R.id.MenuSeparator5006);
        menuSeparator5007 = (TableRow) menu.findViewById(R.id.MenuSeparator5007);
        menuSeparator5008 = (TableRow) menu.findViewById(R.id.MenuSeparator5008);
        menuSeparator5009 = (TableRow) menu.findViewById(R.id.MenuSeparator5009);
        menuSeparator5010 = (TableRow) menu.findViewById(R.id.MenuSeparator5010);
        menuSeparator5011 = (TableRow) menu.findViewById(R.id.MenuSeparator5011);
        menuSeparator5012 = (TableRow) menu.findViewById(R.id.MenuSeparator5012);
        menuSeparator5013 = (TableRow) menu.findViewById(R.id.MenuSeparator5013);
        menuSeparator5014 = (TableRow) menu.findViewById(R.id.MenuSeparator5014);
        menuSeparator5015 = (TableRow) menu.findViewById(R.id.MenuSeparator5015);
        menuSeparator5016 = (TableRow) menu.findViewById(R.id.MenuSeparator5016);

        // Optional header. If the layout has no such view, the label step is skipped and nothing
        // else depends on it.
        TextView menuOptionsLabel = (TextView) menu.findViewById(R.id.MenuOptionsLabelTextView);
        if ( menuOptionsLabel != null ) {
            // GetLanguageItem is called with a key and a default text. The same pair pattern is
            // used for every option label below.
            menuOptionsLabel.setText( Globals.GetLanguageItem("TaskMenuOptionsLabel", "OPTIONS") );
        }

        // The listener is installed only when the label was found, so a missing label also leaves
        // the row without a click action.
        if ( menuOption5001 != null ) {

            // The label key is the menu id itself, the same string RefreshMenus compares against
            // each entry's "menuId".
            menuOption5001.setText( Globals.GetLanguageItem("5001", "START") );

            // The listener is set on the whole row, so a tap anywhere on it counts, not only on
            // the text.
            menuOption5001_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Gate order for every option: first the menu must be expanded (taps on a
                    // collapsed panel do nothing), then the connection flags, then the
                    // pending-sync flag, and only then the Ticket action followed by HideMainMenu.
                    if ( ticket.isMenuExpanded ) {

                        // verifica se existe conexão //

                        if ( appDelegate.hasConnection && !appDelegate.globalLoginOffLine ) {

                            // verifica se existe pendencia de sincronização //

                            try {
                                // Blocks the action when "_pendingSync" exists, is not JSON null
                                // and reads as "true". getString turns non-string values into
                                // text, so a boolean true also blocks. Example:
                                // {"_pendingSync":"false"} or {"_pendingSync":null} lets the
                                // action run.
                                if (
                                        ( ticket.jsonTicket.has("_pendingSync") && !ticket.jsonTicket.isNull("_pendingSync") )
                                                && ticket.jsonTicket.getString("_pendingSync").equals("true")
                                        ) {
                                    // The text comes from the language table, with
                                    // "SyncPendingCantProceed" as the default.
                                    ticket.showInformation(appDelegate.GetLanguageItem("SyncTicketPendingCantProceed", "SyncPendingCantProceed"));
                                    // Returning here skips both the action and HideMainMenu, so
                                    // the menu stays open after the message.
                                    return;
                                }
                            } catch (Exception exception) {
                                // A failure inside the check is only logged. Execution then
                                // continues to the action as if nothing were pending.
                                exception.printStackTrace();
                            }

                            // inicia ticket //

                            ticket.StartTicket();
                            // The menu is hidden after the Ticket action returns, whatever that
                            // action did.
                            ticket.HideMainMenu();
                        } else {
                            // Reached when there is no connection or the user is logged in
                            // offline. The pending-sync check is never evaluated in this branch.
                            ticket.showInformation(appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));
                        }

                    }
                }
            });

        }

        // Same gate as option 5001, with the same messages. Only the Ticket method called at the
        // end differs, here SendVerificationTicket.
        if ( menuOption5002 != null ) {

            menuOption5002.setText( Globals.GetLanguageItem("5002", "SEND TO VERIFICATION") );

            menuOption5002_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( ticket.isMenuExpanded ) {

                        // verifica se existe conexão //

                        if ( appDelegate.hasConnection && !appDelegate.globalLoginOffLine ) {

                            // verifica se existe pendencia de sincronização //

                            try {
                                if (
                                        ( ticket.jsonTicket.has("_pendingSync") && !ticket.jsonTicket.isNull("_pendingSync") )
                                                && ticket.jsonTicket.getString("_pendingSync").equals("true")
                                        ) {
                                    ticket.showInformation(appDelegate.GetLanguageItem("SyncTicketPendingCantProceed", "SyncPendingCantProceed"));
                                    return;
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }

                            // envia para verificação //

                            ticket.SendVerificationTicket();
                            ticket.HideMainMenu();
                        } else {
                            ticket.showInformation(appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));
                        }

                    }
                }
            });

        }

        // Same gate as 5001. On success it calls CompleteVerificationTicket and then hides the
        // menu.
        if ( menuOption5003 != null ) {

            menuOption5003.setText( Globals.GetLanguageItem("5003", "FINISH VERIFICATION") );

            menuOption5003_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( ticket.isMenuExpanded ) {

                        // verifica se existe conexão //

                        if ( appDelegate.hasConnection && !appDelegate.globalLoginOffLine ) {

                            // verifica se existe pendencia de sincronização //

                            try {
                                if (
                                        ( ticket.jsonTicket.has("_pendingSync") && !ticket.jsonTicket.isNull("_pendingSync") )
                                                && ticket.jsonTicket.getString("_pendingSync").equals("true")
                                        ) {
                                    ticket.showInformation(appDelegate.GetLanguageItem("SyncTicketPendingCantProceed", "SyncPendingCantProceed"));
                                    return;
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }

                            // finaliza a verificação //

                            ticket.CompleteVerificationTicket();
                            ticket.HideMainMenu();
                        } else {
                            ticket.showInformation(appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));
                        }

                    }
                }
            });

        }

        // Same gate as 5001. On success it calls FinishTicket and then hides the menu.
        if ( menuOption5004 != null ) {

            menuOption5004.setText( Globals.GetLanguageItem("5004", "FINISH") );

            menuOption5004_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( ticket.isMenuExpanded ) {

                        // verifica se existe conexão //

                        if ( appDelegate.hasConnection && !appDelegate.globalLoginOffLine ) {

                            // verifica se existe pendencia de sincronização //

                            try {
                                if (
                                        ( ticket.jsonTicket.has("_pendingSync") && !ticket.jsonTicket.isNull("_pendingSync") )
                                                && ticket.jsonTicket.getString("_pendingSync").equals("true")
                                        ) {
                                    ticket.showInformation(appDelegate.GetLanguageItem("SyncTicketPendingCantProceed", "SyncPendingCantProceed"));
                                    return;
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }

                            // finaliza solicitação //

                            ticket.FinishTicket();
                            ticket.HideMainMenu();
                        } else {
                            ticket.showInformation(appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));
                        }

                    }
                }
            });

        }

        // Same gate as 5001. On success it calls SetFollowUp and then hides the menu.
        if ( menuOption5005 != null ) {

            menuOption5005.setText( Globals.GetLanguageItem("5005", "FOLLOW-UP") );

            menuOption5005_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( ticket.isMenuExpanded ) {

                        // verifica se existe conexão //

                        if ( appDelegate.hasConnection && !appDelegate.globalLoginOffLine ) {

                            // verifica se existe pendencia de sincronização //

                            try {
                                if (
                                        ( ticket.jsonTicket.has("_pendingSync") && !ticket.jsonTicket.isNull("_pendingSync") )
                                                && ticket.jsonTicket.getString("_pendingSync").equals("true")
                                        ) {
                                    ticket.showInformation(appDelegate.GetLanguageItem("SyncTicketPendingCantProceed", "SyncPendingCantProceed"));
                                    return;
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }

                            // inicia o follow-up //

                            ticket.SetFollowUp();
                            ticket.HideMainMenu();
                        } else {
                            ticket.showInformation(appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));
                        }

                    }
                }
            });

        }

        // Option 5006 gets only its label and no row listener. Its choices are the items of
        // menuOptionFlowList, which reach the host through onMenuFlowItemClick without the
        // connection and sync gate.
        if ( menuOption5006 != null ) {

            menuOption5006.setText( Globals.GetLanguageItem("5006", "FLOW") );

        }

        // Same gate as 5001. On success it calls SetUpdateTicketTask and then hides the menu.
        if ( menuOption5007 != null ) {

            menuOption5007.setText( Globals.GetLanguageItem("5007", "TASKS") );

            menuOption5007_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( ticket.isMenuExpanded ) {

                        // verifica se existe conexão //

                        if ( appDelegate.hasConnection && !appDelegate.globalLoginOffLine ) {

                            // verifica se existe pendencia de sincronização //

                            try {
                                if (
                                        ( ticket.jsonTicket.has("_pendingSync") && !ticket.jsonTicket.isNull("_pendingSync") )
                                                && ticket.jsonTicket.getString("_pendingSync").equals("true")
                                        ) {
                                    ticket.showInformation(appDelegate.GetLanguageItem("SyncTicketPendingCantProceed", "SyncPendingCantProceed"));
                                    return;
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }

                            // iniciando update da tarefa //

                            ticket.SetUpdateTicketTask();
                            ticket.HideMainMenu();
                        } else {
                            ticket.showInformation(appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));
                        }

                    }
                }
            });

        }

        // Same gate as 5001. On success it calls SetSuspend and then hides the menu.
        if ( menuOption5008 != null ) {

            menuOption5008.setText( Globals.GetLanguageItem("5008", "SUSPEND") );

            menuOption5008_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( ticket.isMenuExpanded ) {

                        // verifica se existe conexão //

                        if ( appDelegate.hasConnection && !appDelegate.globalLoginOffLine ) {

                            // verifica se existe pendencia de sincronização //

                            try {
                                if (
                                        ( ticket.jsonTicket.has("_pendingSync") && !ticket.jsonTicket.isNull("_pendingSync") )
                                                && ticket.jsonTicket.getString("_pendingSync").equals("true")
                                        ) {
                                    ticket.showInformation(appDelegate.GetLanguageItem("SyncTicketPendingCantProceed", "SyncPendingCantProceed"));
                                    return;
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }

                            // suspendendo a tarefa //

                            ticket.SetSuspend();
                            ticket.HideMainMenu();
                        } else {
                            ticket.showInformation(appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));
                        }

                    }
                }
            });

        }

        // Same gate as 5001. On success it calls SetChecklist and then hides the menu.
        if ( menuOption5009 != null ) {

            menuOption5009.setText( Globals.GetLanguageItem("5009", "CHECK-LIST") );

            menuOption5009_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( ticket.isMenuExpanded ) {

                        // verifica se existe conexão //

                        if ( appDelegate.hasConnection && !appDelegate.globalLoginOffLine ) {

                            // verifica se existe pendencia de sincronização //

                            try {
                                if (
                                        ( ticket.jsonTicket.has("_pendingSync") && !ticket.jsonTicket.isNull("_pendingSync") )
                                                && ticket.jsonTicket.getString("_pendingSync").equals("true")
                                        ) {
                                    ticket.showInformation(appDelegate.GetLanguageItem("SyncTicketPendingCantProceed", "SyncPendingCantProceed"));
                                    return;
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }

                            // gerenciando checklist //

                            ticket.SetChecklist();
                            ticket.HideMainMenu();
                        } else {
                            ticket.showInformation(appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));
                        }

                    }
                }
            });

        }

        // Same gate as 5001. On success it calls BackAttentionTicket and then hides the menu.
        if ( menuOption5010 != null ) {

            menuOption5010.setText( Globals.GetLanguageItem("5010", "RETURN TO ATTENTION") );

            menuOption5010_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( ticket.isMenuExpanded ) {

                        // verifica se existe conexão //

                        if ( appDelegate.hasConnection && !appDelegate.globalLoginOffLine ) {

                            // verifica se existe pendencia de sincronização //

                            try {
                                if (
                                        ( ticket.jsonTicket.has("_pendingSync") && !ticket.jsonTicket.isNull("_pendingSync") )
                                                && ticket.jsonTicket.getString("_pendingSync").equals("true")
                                        ) {
                                    ticket.showInformation(appDelegate.GetLanguageItem("SyncTicketPendingCantProceed", "SyncPendingCantProceed"));
                                    return;
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }

                            // coloca a tarefa em atenção //

                            ticket.BackAttentionTicket();
                            ticket.HideMainMenu();
                        } else {
                            ticket.showInformation(appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));
                        }

                    }
                }
            });

        }

        // Same gate as 5001. On success it calls SetTransfer and then hides the menu.
        if ( menuOption5011 != null ) {

            menuOption5011.setText( Globals.GetLanguageItem("5011", "TRANSFER") );

            menuOption5011_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( ticket.isMenuExpanded ) {

                        // verifica se existe conexão //

                        if ( appDelegate.hasConnection && !appDelegate.globalLoginOffLine ) {

                            // verifica se existe pendencia de sincronização //

                            try {
                                if (
                                        ( ticket.jsonTicket.has("_pendingSync") && !ticket.jsonTicket.isNull("_pendingSync") )
                                                && ticket.jsonTicket.getString("_pendingSync").equals("true")
                                        ) {
                                    ticket.showInformation(appDelegate.GetLanguageItem("SyncTicketPendingCantProceed", "SyncPendingCantProceed"));
                                    return;
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }

                            // transferir a tarefa //

                            ticket.SetTransfer();
                            ticket.HideMainMenu();
                        } else {
                            ticket.showInformation(appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));
                        }

                    }
                }
            });

        }

        // Same gate as 5001. On success it calls ConfirmClosureTicket and then hides the menu.
        if ( menuOption5012 != null ) {

            // Unlike the options above, the default text passed for this and the following options
            // is the id string itself rather than a word.
            menuOption5012.setText( Globals.GetLanguageItem("5012", "5012") );

            menuOption5012_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( ticket.isMenuExpanded ) {

                        // verifica se existe conexão //

                        if ( appDelegate.hasConnection && !appDelegate.globalLoginOffLine ) {

                            // verifica se existe pendencia de sincronização //

                            try {
                                if (
                                        ( ticket.jsonTicket.has("_pendingSync") && !ticket.jsonTicket.isNull("_pendingSync") )
                                                && ticket.jsonTicket.getString("_pendingSync").equals("true")
                                        ) {
                                    ticket.showInformation(appDelegate.GetLanguageItem("SyncTicketPendingCantProceed", "SyncPendingCantProceed"));
                                    return;
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }

                            // confirmando o fechamento da tarefa //

                            ticket.ConfirmClosureTicket();
                            ticket.HideMainMenu();
                        } else {
                            ticket.showInformation(appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));
                        }

                    }
                }
            });

        }

        // Same gate as 5001. On success it calls ReopenTicket and then hides the menu.
        if ( menuOption5013 != null ) {

            menuOption5013.setText( Globals.GetLanguageItem("5013", "5013") );

            menuOption5013_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( ticket.isMenuExpanded ) {

                        // verifica se existe conexão //

                        if ( appDelegate.hasConnection && !appDelegate.globalLoginOffLine ) {

                            // verifica se existe pendencia de sincronização //

                            try {
                                if (
                                        ( ticket.jsonTicket.has("_pendingSync") && !ticket.jsonTicket.isNull("_pendingSync") )
                                                && ticket.jsonTicket.getString("_pendingSync").equals("true")
                                        ) {
                                    ticket.showInformation(appDelegate.GetLanguageItem("SyncTicketPendingCantProceed", "SyncPendingCantProceed"));
                                    return;
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }

                            // reabrindo a tarefa //

                            ticket.ReopenTicket();
                            ticket.HideMainMenu();
                        } else {
                            ticket.showInformation(appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));
                        }

                    }
                }
            });

        }

        // Same gate as 5001. On success it calls ApproveTicket and then hides the menu.
        if ( menuOption5014 != null ) {

            menuOption5014.setText( Globals.GetLanguageItem("5014", "5014") );

            menuOption5014_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( ticket.isMenuExpanded ) {

                        // verifica se existe conexão //

                        if ( appDelegate.hasConnection && !appDelegate.globalLoginOffLine ) {

                            // verifica se existe pendencia de sincronização //

                            try {
                                if (
                                        ( ticket.jsonTicket.has("_pendingSync") && !ticket.jsonTicket.isNull("_pendingSync") )
                                                && ticket.jsonTicket.getString("_pendingSync").equals("true")
                                        ) {
                                    ticket.showInformation(appDelegate.GetLanguageItem("SyncTicketPendingCantProceed", "SyncPendingCantProceed"));
                                    return;
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }

                            // aprovando o ticket //

                            ticket.ApproveTicket();
                            ticket.HideMainMenu();
                        } else {
                            ticket.showInformation(appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));
                        }

                    }
                }
            });

        }

        // Same gate as 5001. On success it calls AuthorizeTicket and then hides the menu.
        if ( menuOption5015 != null ) {

            menuOption5015.setText( Globals.GetLanguageItem("5015", "5015") );

            menuOption5015_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( ticket.isMenuExpanded ) {

                        // verifica se existe conexão //

                        if ( appDelegate.hasConnection && !appDelegate.globalLoginOffLine ) {

                            // verifica se existe pendencia de sincronização //

                            try {
                                if (
                                        ( ticket.jsonTicket.has("_pendingSync") && !ticket.jsonTicket.isNull("_pendingSync") )
                                                && ticket.jsonTicket.getString("_pendingSync").equals("true")
                                        ) {
                                    ticket.showInformation(appDelegate.GetLanguageItem("SyncTicketPendingCantProceed", "SyncPendingCantProceed"));
                                    return;
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }

                            // autorizando o ticket //

                            ticket.AuthorizeTicket();
                            ticket.HideMainMenu();
                        } else {
                            ticket.showInformation(appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));
                        }

                    }
                }
            });

        }

        // Same gate as 5001. On success it calls CancelTicket and then hides the menu. This is the
        // last of the fifteen wired options.
        if ( menuOption5016 != null ) {

            menuOption5016.setText( Globals.GetLanguageItem("5016", "5016") );

            menuOption5016_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( ticket.isMenuExpanded ) {

                        // verifica se existe conexão //

                        if ( appDelegate.hasConnection && !appDelegate.globalLoginOffLine ) {

                            // verifica se existe pendencia de sincronização //

                            try {
                                if (
                                        ( ticket.jsonTicket.has("_pendingSync") && !ticket.jsonTicket.isNull("_pendingSync") )
                                                && ticket.jsonTicket.getString("_pendingSync").equals("true")
                                        ) {
                                    ticket.showInformation(appDelegate.GetLanguageItem("SyncTicketPendingCantProceed", "SyncPendingCantProceed"));
                                    return;
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }

                            // cancelando a tarefa //

                            ticket.CancelTicket();
                            ticket.HideMainMenu();
                        } else {
                            ticket.showInformation(appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));
                        }

                    }
                }
            });

        }

        // Returned with the layout's own visibility. RefreshMenus applies the ticket's menu
        // afterwards.
        return menu;

    }

    /**
     * Returns the cached width when it is not -1. Otherwise it measures menuContainer, or returns
     * 0 if there is no container. A measured result is returned but not written to
     * ticketMenuWidth, so every such call walks the view tree again.
     */
    public int getTicketMenuWidth() {

        if ( ticketMenuWidth != -1 ) {
            return ticketMenuWidth;
        }

        if ( menuContainer != null ) {
            // Starts the walk with 0 as the running maximum.
            return getTicketMenuWidth(menuContainer, 0);
        }

        return 0;

    }

    /**
     * Depth-first walk that returns the larger of originalWidth and the widest content found under
     * parentView. Each nested group receives the running maximum and hands back a value that may
     * be larger, so one number threads through the whole tree in child order.
     */
    private int getTicketMenuWidth(ViewGroup parentView, int originalWidth) {

        int workingWidth = originalWidth;
        // Child count is read once. The loop does not change the hierarchy, so the count stays
        // valid.
        int viewCount = parentView.getChildCount();
        View currentView;

        for (int i = 0; i < viewCount; i++) {
            currentView = parentView.getChildAt(i);
            // EditText extends TextView, so it has to be excluded by name. Other TextView
            // subclasses, such as Button, are measured as text.
            if ( (currentView instanceof TextView) && !(currentView instanceof EditText) ) {

                // Only text views are filtered by visibility here. RefreshMenus copies each row's
                // visibility onto its label, and that is what keeps labels of hidden options out
                // of the maximum.
                if ( currentView.getVisibility() == View.GONE ) continue;

                // The right edge inside its parent plus 10 pixels of margin. Example: a label at
                // left 16 with measured width 200 gives 226, which replaces a running maximum of
                // 190. Before a layout pass both values are 0, which gives just 10.
                int measuredWidth = currentView.getLeft() + currentView.getMeasuredWidth() + 10;
                if ( measuredWidth > workingWidth ) {
                    workingWidth = measuredWidth;
                }

            } else if ( currentView instanceof ListView ) {

                // This test must stay ahead of the generic ViewGroup branch, because a ListView is
                // also a ViewGroup. Its on-screen children are recycled rows, so each adapter item
                // is built and measured instead.
                ListView listView = (ListView) currentView;
                ListAdapter listAdapter = listView.getAdapter();

                // A list with no adapter, as menuOptionFlowList has before RefreshMenus sets one,
                // adds nothing. The list's own visibility is not checked.
                if ( listAdapter != null ) {
                    View listViewItem;
                    int itemCount = listAdapter.getCount();
                    for ( int j = 0; j < itemCount; j++ ) {
                        // Passing null as convertView makes the adapter build a fresh view for
                        // every item, so each width reflects that item's content alone.
                        listViewItem = listAdapter.getView(j, null, listView);
                        // measure(0, 0) passes MeasureSpec UNSPECIFIED with size 0 on both axes,
                        // so each item reports its natural, unconstrained width.
                        listViewItem.measure(0, 0);
                        // No left offset is added for list items, only the item's own width plus
                        // 10. An item 180 wide counts as 190.
                        int measuredWidth = listViewItem.getMeasuredWidth() + 10;
                        if ( measuredWidth > workingWidth ) {
                            workingWidth = measuredWidth;
                        }
                    }
                }

            } else if ( currentView instanceof ViewGroup ) {

                // Any other container, such as a TableRow, is walked with the current maximum
                // regardless of its own visibility. Its result becomes the new running value.
                workingWidth = getTicketMenuWidth((ViewGroup) currentView, workingWidth);

            }

        }

        // Equals originalWidth when nothing wider was found, which also covers an empty group.
        return workingWidth;

    }

    /**
     * Rebuilds visibility from ticket.jsonTicket. Everything is hidden first, then each listed
     * menu id shows its row, then labels and separators copy their rows. It must run after
     * onCreateView, and jsonTicket must not be null.
     */
    public void RefreshMenus() {

        // Starting from all hidden means an id absent from the current "menu" array stays hidden
        // even if an earlier refresh showed it.
        menuOption5001_row.setVisibility(View.GONE);
        menuOption5002_row.setVisibility(View.GONE);
        menuOption5003_row.setVisibility(View.GONE);
        menuOption5004_row.setVisibility(View.GONE);
        menuOption5005_row.setVisibility(View.GONE);
        menuOption5006_row.setVisibility(View.GONE);
        menuOption5007_row.setVisibility(View.GONE);
        menuOption5008_row.setVisibility(View.GONE);
        menuOption5009_row.setVisibility(View.GONE);
        menuOption5010_row.setVisibility(View.GONE);
        menuOption5011_row.setVisibility(View.GONE);
        menuOption5012_row.setVisibility(View.GONE);
        menuOption5013_row.setVisibility(View.GONE);
        menuOption5014_row.setVisibility(View.GONE);
        menuOption5015_row.setVisibility(View.GONE);
        menuOption5016_row.setVisibility(View.GONE);

        // The flow list is hidden as well. Only a valid 5006 entry shows it again.
        menuOptionFlowList.setVisibility(View.GONE);

        JSONObject jsonTicket = ticket.jsonTicket;
        JSONArray menu = new JSONArray();
        // With no "menu" key the empty array is kept and every option stays hidden. A "menu" value
        // that is not an array throws, is logged and has the same effect.
        if ( jsonTicket.has("menu") ) {
            try {
                menu = jsonTicket.getJSONArray("menu");
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }

        // The length is read once. An empty array skips the loop and leaves everything hidden.
        int size = menu.length();
        for ( int i = 0; i < size; i++ ) {
            try {
                // Each entry must be a JSON object with a "menuId". A bad entry throws, is logged
                // by the catch at the end of the loop body, and only that entry is skipped.
                JSONObject menuItem = menu.getJSONObject(i);
                String menuId = menuItem.getString("menuId");
                // Ids are compared as strings. An unknown id matches no branch and is ignored, and
                // a repeated id just sets VISIBLE again.
                if ( menuId.equals("5001") ) {
                    menuOption5001_row.setVisibility(View.VISIBLE);
                } else if ( menuId.equals("5002") ) {
                    menuOption5002_row.setVisibility(View.VISIBLE);
                } else if ( menuId.equals("5003") ) {
                    menuOption5003_row.setVisibility(View.VISIBLE);
                } else if ( menuId.equals("5004") ) {
                    menuOption5004_row.setVisibility(View.VISIBLE);
                } else if ( menuId.equals("5005") ) {
                    menuOption5005_row.setVisibility(View.VISIBLE);
                } else if ( menuId.equals("5006") && jsonTicket.has("flwAct") ) {

                    // Reached only when "flwAct" exists. A 5006 entry without it falls through the
                    // remaining branches, matches none, and leaves the row and the list hidden.
                    menuOption5006_row.setVisibility(View.VISIBLE);

                    menuOptionFlowList.setVisibility(View.VISIBLE);
                    // A new adapter over "flwAct" is built on every refresh, with this fragment as
                    // its caller. If "flwAct" is not an array, this line throws after the row and
                    // list were already made visible, and the catch keeps them visible with
                    // whatever adapter was set before.
                    TicketMenuFlowItemAdapter ticketMenuFlowItemAdapter = new TicketMenuFlowItemAdapter(this, jsonTicket.getJSONArray("flwAct"));
                    menuOptionFlowList.setAdapter(ticketMenuFlowItemAdapter);
                    // Called after setAdapter so the helper works on the newly set items.
                    ListViewHelper.calculeHeightListView(menuOptionFlowList);

                } else if ( menuId.equals("5007") ) {
                    menuOption5007_row.setVisibility(View.VISIBLE);
                } else if ( menuId.equals("5008") ) {
                    menuOption5008_row.setVisibility(View.VISIBLE);
                } else if ( menuId.equals("5009") ) {
                    menuOption5009_row.setVisibility(View.VISIBLE);
                } else if ( menuId.equals("5010") ) {
                    menuOption5010_row.setVisibility(View.VISIBLE);
                } else if ( menuId.equals("5011") ) {
                    menuOption5011_row.setVisibility(View.VISIBLE);
                } else if ( menuId.equals("5012") ) {
                    menuOption5012_row.setVisibility(View.VISIBLE);
                } else if ( menuId.equals("5013") ) {
                    menuOption5013_row.setVisibility(View.VISIBLE);
                } else if ( menuId.equals("5014") ) {
                    menuOption5014_row.setVisibility(View.VISIBLE);
                } else if ( menuId.equals("5015") ) {
                    menuOption5015_row.setVisibility(View.VISIBLE);
                } else if ( menuId.equals("5016") ) {
                    menuOption5016_row.setVisibility(View.VISIBLE);
                }
            } catch (JSONException exception) {
                // Logged per entry, so one bad item does not stop the remaining entries from being
                // applied.
                exception.printStackTrace();
            }
        }

        // Labels copy their rows' visibility. getTicketMenuWidth skips only GONE text views, so
        // this step keeps hidden options out of the width.
        menuOption5001.setVisibility(menuOption5001_row.getVisibility());
        menuOption5002.setVisibility(menuOption5002_row.getVisibility());
        menuOption5003.setVisibility(menuOption5003_row.getVisibility());
        menuOption5004.setVisibility(menuOption5004_row.getVisibility());
        menuOption5005.setVisibility(menuOption5005_row.getVisibility());
        menuOption5006.setVisibility(menuOption5006_row.getVisibility());
        menuOption5007.setVisibility(menuOption5007_row.getVisibility());
        menuOption5008.setVisibility(menuOption5008_row.getVisibility());
        menuOption5009.setVisibility(menuOption5009_row.getVisibility());
        menuOption5010.setVisibility(menuOption5010_row.getVisibility());
        menuOption5011.setVisibility(menuOption5011_row.getVisibility());
        menuOption5012.setVisibility(menuOption5012_row.getVisibility());
        menuOption5013.setVisibility(menuOption5013_row.getVisibility());
        menuOption5014.setVisibility(menuOption5014_row.getVisibility());
        menuOption5015.setVisibility(menuOption5015_row.getVisibility());
        menuOption5016.setVisibility(menuOption5016_row.getVisibility());

        // Separators follow the same rows, so a hidden option leaves no separator behind. This has
        // to come after the loop, once every row's final visibility is known.
        menuSeparator5001.setVisibility(menuOption5001_row.getVisibility());
        menuSeparator5002.setVisibility(menuOption5002_row.getVisibility());
        menuSeparator5003.setVisibility(menuOption5003_row.getVisibility());
        menuSeparator5004.setVisibility(menuOption5004_row.getVisibility());
        menuSeparator5005.setVisibility(menuOption5005_row.getVisibility());
        menuSeparator5006.setVisibility(menuOption5006_row.getVisibility());
        menuSeparator5007.setVisibility(menuOption5007_row.getVisibility());
        menuSeparator5008.setVisibility(menuOption5008_row.getVisibility());
        menuSeparator5009.setVisibility(menuOption5009_row.getVisibility());
        menuSeparator5010.setVisibility(menuOption5010_row.getVisibility());
        menuSeparator5011.setVisibility(menuOption5011_row.getVisibility());
        menuSeparator5012.setVisibility(menuOption5012_row.getVisibility());
        menuSeparator5013.setVisibility(menuOption5013_row.getVisibility());
        menuSeparator5014.setVisibility(menuOption5014_row.getVisibility());
        menuSeparator5015.setVisibility(menuOption5015_row.getVisibility());
        menuSeparator5016.setVisibility(menuOption5016_row.getVisibility());

    }

    /**
     * Answers with the host's application context rather than the attached activity. It is usable
     * only after onCreateView has set ticket; before that, ticket is null and the call throws.
     */
    @Override
    public Context getContext() {
        return ticket.getApplicationContext();
    }

    /**
     * Handles a stage picked in the flow list, taking the stage and stage type ids as strings.
     * Unlike the option rows, it checks neither the connection, offline login nor pending sync,
     * and it runs even when the menu is collapsed.
     */
    @Override
    public void onMenuFlowItemClick(String stageId, String stageTypeId) {
        // The menu is closed first, and only when it is open.
        if ( ticket.isMenuExpanded ) {
            ticket.HideMainMenu();
        }
        // SetFlow runs in every case, whether or not the menu was expanded.
        ticket.SetFlow(stageId, stageTypeId);
    }
}
