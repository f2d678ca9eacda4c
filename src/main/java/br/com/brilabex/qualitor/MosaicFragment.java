/*
 * Shows the dashboard as a list of tiles and routes a tapped tile to a new ticket, a filtered
 * record list in Main, or a web page. When there is no connection or the login is offline,
 * onCreateView first fills the list from the "listMosaic" cache. It then always starts
 * GetDashboardMosaic, which posts a loadDashboard request and returns a code, a message and the
 * data array in a three-slot array. On success, onPostExecute swaps in a new adapter and rewrites
 * the cache. Pull-to-refresh starts a new task only when online and otherwise shows a dialog.
 */
package br.com.brilabex.qualitor;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.Mosaic;
import br.com.brilabex.qualitor.helpers.MosaicAdapter;
import br.com.brilabex.qualitor.helpers.TextHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MosaicFragment extends Fragment implements MosaicAdapter.OnClick {

    private Main main;
    private GetDashboardMosaic mGetDashboardMosaic;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView mosaic;
    private LinearLayout wrapper;

    public static MosaicFragment newInstance() {
        Bundle args = new Bundle();

        MosaicFragment fragment = new MosaicFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View theView = inflater.inflate(R.layout.fragment_mosaic,
                container, false);

        // The container's context is cast to Main, so this fragment must be hosted by a Main
        // activity or this line throws ClassCastException.
        main = (Main) container.getContext();

        mosaic  = (ListView) theView.findViewById(R.id.mosaic);
        swipeRefreshLayout =  (SwipeRefreshLayout) theView.findViewById(R.id.swiperefresh);
        // Offline, the last list saved by onPostExecute is shown at once, so the screen has tiles
        // before or without a server reply.
        if(!Globals.hasConnection || Globals.globalLoginOffLine){
            ArrayList<Mosaic> mMosaics = new ArrayList<Mosaic>();
            mMosaics = (ArrayList<Mosaic>) Globals.readFile("listMosaic", getActivity());
            mosaic.setAdapter(new MosaicAdapter(mMosaics, this));

        }

        // Runs whether or not the device is online; the offline cached list stays in place unless
        // this request returns code 1.
        mGetDashboardMosaic = new GetDashboardMosaic();
        mGetDashboardMosaic.execute(Globals.globalCompanyId);
        main.separator.setVisibility(View.INVISIBLE);
        main.mainSortButtonImage.setVisibility(View.INVISIBLE);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
           @Override
           public void onRefresh() {
               // When offline, the spinner started by the pull stays on until OK is pressed in
               // showInformation's dialog.
               if(Globals.hasConnection && !Globals.globalLoginOffLine){
                   mGetDashboardMosaic = new GetDashboardMosaic();
                   mGetDashboardMosaic.execute(Globals.globalCompanyId);
               }
               else{
                    showInformation(Globals.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));
               }

           }
       }
        );
        return theView;

    }

    public void onClickMosaic(Mosaic mosaic){
       String type = mosaic.getType();
        // Matching uses contains, and "form" is tested first, so a type such as "formgrid" opens a
        // new ticket and never reaches the grid branch.
        if(type.contains("form")){
            main.NewTicket();
        }
        else
        if(type.contains("grid")){
            // The service status must be a decimal integer string, or parseInt throws
            // NumberFormatException here before any Main field is set.
            main.recordType =Integer.parseInt(mosaic.getServiceStatus());
            main.service = mosaic.getService();
            main.setVisibilityForMainForm();
            main.SetMainTitle(mosaic.getTitle());
        }else{
            Intent intent = new Intent(getActivity(),WebViewActivity.class);
            intent.putExtra("URL_MOSAIC", mosaic.getUrl());
            intent.putExtra("TITLE_ACTIVITY", mosaic.getTitle());
            startActivity(intent);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts back the fixed title after a grid tile has replaced it through SetMainTitle.
        main.SetMainTitle("Qualitor");

    }

    public void showInformation(String information) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(Globals.GetLanguageItem("AttentionLabel","ATTENTION"));
        alertDialog.setMessage(information);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Pressing OK is what stops the pull-to-refresh spinner after an offline pull.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        alertDialog.show();
    }

    public class GetDashboardMosaic extends AsyncTask<String, Void, Object[]> {
        @Override
        protected Object[] doInBackground(String... params) {
            // The slots are 0 for the Integer result code, 1 for the message String and 2 for the
            // JSONArray, which is left null unless the code is 1.
            Object[] result =new Object[3];
            JSONArray jsonDataMosaic=null;
            int resultado = 0;
            String mensagem="";


            JSONHelper ht = new JSONHelper();
            JSONObject jsonRequest = new JSONObject();

            String companyId=params[0];

            try {
                jsonRequest.put("method","loadDashboard");
                jsonRequest.put("hashLogin",Globals.globalHash);
                jsonRequest.put("companyId",Globals.globalCompanyId);
                JSONObject jsonResponse = ht.GetJSON(jsonRequest, "");
                // A null response is reported as code 0 with the plain message "Error".
                if (jsonResponse != null) {
                    resultado = jsonResponse.getInt("Result");
                    // The message is read before the branch, so a response without "Message"
                    // throws and is reported through the catch as a server error.
                    String responseMessage = TextHelper.parseHtml(jsonResponse.getString("Message"));
                    if(resultado==1){
                        jsonDataMosaic = jsonResponse.getJSONArray("data");
                    } else {
                        mensagem = responseMessage;
                    }

                } else {
                    resultado = 0;
                    mensagem = "Error";
                }


            } catch (JSONException e) {

                e.printStackTrace();
                resultado = 0;
                mensagem = Globals.GetLanguageItem("ServerErrorLabel", "Could not connect to the server");
            }
            result[0]= resultado;
            result[1]= mensagem;
            result[2]= jsonDataMosaic;

            return result;
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // Unboxes the Integer stored in slot 0 by doInBackground.
            int resultTask = (int)result[0];
            String messageTask = result[1].toString();

            JSONArray jsonMosaics = (JSONArray)result[2];

            ArrayList<Mosaic> mMosaics = new ArrayList<Mosaic>();
            // Only a result of 1 updates the list; any other result is shown only when the user
            // pulled to refresh, so a failed automatic load leaves the current list unchanged.
            // Entries that fail to parse are skipped, so a five-entry array with one bad object
            // gives four tiles.
            if(resultTask==1){
                for(int index=0;index<jsonMosaics.length();index++){
                    try {
                        JSONObject jsonMosaic = jsonMosaics.getJSONObject(index);
                        Mosaic mMosaic = new Mosaic(jsonMosaic);
                        mMosaics.add(mMosaic);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The enclosing fragment, not the task, is the click listener.
                mosaic.setAdapter(new MosaicAdapter(mMosaics, MosaicFragment.this));
                swipeRefreshLayout.setRefreshing(false);
                // main: the fragment may have left its activity meanwhile
                Globals.writeFile(main,"listMosaic",mMosaics);

            } else if (swipeRefreshLayout.isRefreshing() && isAdded()) {
                // a pull that failed stops and says why
                swipeRefreshLayout.setRefreshing(false);
                showInformation(messageTask);
            }

            // stop task
            mGetDashboardMosaic=null;
        }
        @Override
        protected void onCancelled() {
            // Cancelling clears the in-flight task just as a normal finish does.
            swipeRefreshLayout.setRefreshing(false);
            mGetDashboardMosaic=null;

        }
    }
}
