/*
 * Shows sales leads as an expandable list grouped by day, with paging, a read/unread filter and a
 * menu of actions for each lead. Leads come from a Client: fetch loads the first page
 * synchronously when the list is empty, and scrolling to the end starts a DownloadMoreLeadsTask,
 * while addLeads appends a downloaded page. formatLeads rebuilds groupData and childData from
 * leads after every change. These two lists back the adapter, so they are cleared and refilled
 * rather than replaced. params.pageNum holds the next page to request, and canLoadMore stops
 * paging once a short page arrives.
 */
package com.allevex.android.evrolin.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.adapters.LeadsListAdapter;
import com.evrolin.api.Client;
import com.evrolin.api.dom.Lead;
import com.evrolin.dialog.SelectionDialog;
import com.evrolin.extensions.DateEx;
import com.evrolin.fragments.CfsBaseActivity;
import com.evrolin.tasks.DownloadMoreLeadsTask;
import com.evrolin.tasks.dom.LeadsParameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeadsActivity extends CfsBaseActivity implements View.OnClickListener
{

  private Button refreshButton;
  private Button showUnreadButton;
  private ExpandableListView leadsListView;
  private SimpleExpandableListAdapter listAdapter;
  private ExpandableListView.OnChildClickListener leadsListener;
  private AbsListView.OnScrollListener scrollListener;
  
  /**
   * All leads fetched so far across pages, in server order; saved and restored with the instance
   * state.
   */
  protected volatile ArrayList<Lead> leads;
  private List<Map<String, String>> groupData;
  private List<List<Map<String, String>>> childData;
  
  /**
   * Set only while fetch runs; loadMore starts nothing while it is true.
   */
  public boolean isLoading = false;
  public boolean isRefreshing = false;
  /**
   * Cleared once a page comes back with fewer than perPage leads; refreshList sets it again.
   */
  private boolean canLoadMore = true;
  
  private LeadsParameters params = new LeadsParameters();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // leads is created before super.onCreate runs, so it is already a non-null empty list by then.
    this.initLeads();
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activities_leads);
  }
  
  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    if(savedInstanceState.getSerializable("leads") != null)
    {
      // Replaces the empty list made in onCreate, so fetch, which only loads into an empty list,
      // keeps the restored leads.
      this.leads = (ArrayList<Lead>) savedInstanceState.getSerializable("leads");  
    }
    if(savedInstanceState.getSerializable("pageNum") != null)
    {
      this.params.pageNum = savedInstanceState.getInt("pageNum"); 
    }
  }

  @Override
  protected int getTitleResource()
  {
    return R.string.Activities_Leads_Title;
  }

  @Override
  public void fetch()
  {
    super.fetch();
    this.isLoading = true;
    // get from the server if nothing was restored
    if (this.leads != null && this.leads.size() == 0)
    {
      Client client = EvroLinApplication.getInst().getClient(this);
      if (client != null)
      {
        // The first page replaces the list and pageNum moves to the next page. With perPage 20 and
        // 12 leads returned, 12 < 20, so paging stops.
        this.leads = client.getLeads(this.params.pageNum, this.params.perPage);
        this.params.pageNum++;
        // the leads didn't fill up 1 page so we know that that is all the leads
        if (this.leads.size() < this.params.perPage)
        {
          this.canLoadMore = false;
        }
      }
    }
    this.isLoading = false;
    
  }

  @Override
  public void load()
  {
    super.load();
    // Rebuilds the rows with the filter the button currently shows.
    this.formatLeads(this.isReadShown());
    expandGroups();
    this.listAdapter.notifyDataSetChanged();
  }
  
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    savedInstanceState.putSerializable("leads", this.leads);
    savedInstanceState.putInt("pageNum", this.params.pageNum);
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void init()
  {
    // initialize the different components.
    this.initLists();
    this.initListener();
    this.initButtons();
    this.initListView();
  }
  
  /**
   * Starts leads as a new empty list and empties the group and child rows if they already exist;
   * on the call from onCreate they are still null.
   */
  private void initLeads()
  {
    this.leads = new ArrayList<Lead>();
    if (this.leads != null){
      this.leads.clear();
    }
    
    if(this.groupData != null)
    {
      this.groupData.clear();
    }
    
    if(this.childData != null)
    {
      this.childData.clear();
    }
  }

  private void initLists()
  {
    // Initialize Navigation
    this.navigationStrings = new ArrayList<String>();

    // Every name except "Leads" goes into navigationStrings.
    String[] navigation =
        EvroLinApplication.getInst().getResources()
            .getStringArray(R.array.ActivityNames);

    // Add every navigation item except this activity
    for (String s : navigation)
    {
      if (!s.equals("Leads"))
      {
        this.navigationStrings.add(s);
      }
    }

    this.activityActions = new ArrayList<String>();

    this.groupData = new ArrayList<Map<String, String>>();
    this.childData = new ArrayList<List<Map<String, String>>>();
  }

  private void initButtons()
  {
    this.refreshButton = (Button) this.findViewById(R.id.leadsMenuRefresh);
    this.refreshButton.setOnClickListener(this);

    this.showUnreadButton =
        (Button) this.findViewById(R.id.leadsMenuFilter);
    this.showUnreadButton.setOnClickListener(this);

  }

  private void initListener()
  {

    final LeadsActivity activity = this;
    
    // initialize the left side menu click listener
    this.listener = new ExpandableListView.OnChildClickListener()
    {
      @Override
      public boolean onChildClick(ExpandableListView parent, View v,
          int groupPosition, int childPosition, long id)
      {
        // The user clicked something in the top section
        if (groupPosition == 0)
        {
          // Dashboard
          if (childPosition == 0)
          {
            Intent navigationIntent = null;
            navigationIntent =
                new Intent(activity, DashboardActivity.class);
            navigationIntent
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(navigationIntent);
          }
          // Account
          if (childPosition == 1)
          {
            Intent navigationIntent = null;
            navigationIntent =
                new Intent(activity, AccountActivity.class);
            activity.startActivity(navigationIntent);
            activity.finish();
          }
          // Inventory
          if (childPosition == 2)
          {
            Intent navigationIntent = null;
            navigationIntent =
                new Intent(activity, InventoryActivity.class);
            navigationIntent
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(navigationIntent);
            activity.finish();
          }
          // Add Vehicle
          if (childPosition == 3)
          {
            Intent navigationIntent = null;
            navigationIntent =
                new Intent(activity, VehicleDetailsActivity.class);
            navigationIntent
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            navigationIntent.setAction("ADD");

            activity.startActivity(navigationIntent);
            activity.finish();
          }
          // Quick Add Vehicle
          if (childPosition == 4)
          {
            Intent addVehicleIntent =
                new Intent(activity, VehicleDetailsActivity.class);
            addVehicleIntent
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            addVehicleIntent.setAction("ADD");
            addVehicleIntent.putExtra("QUICK_ADD", true);
            activity.startActivity(addVehicleIntent);
          }
        }
        
        // Settings
        if (groupPosition == 1 && childPosition == 0)
        {
          // Open Settings
          Intent navigationIntent =
              new Intent(activity, SettingsActivity.class);
          activity.startActivity(navigationIntent);
        }
        
        // Logout
        if (groupPosition == 2 && childPosition == 0)
        {
          // Logout
          activity.logout();
        }
        // Returning false leaves the click unconsumed.
        return false;
      }

    };    
    
    // The user clicked on a list item
    this.leadsListener = new ExpandableListView.OnChildClickListener()
    {
      @Override
      public boolean onChildClick(ExpandableListView parent, View v,
          final int groupPosition, final int childPosition, long id)
      {
        String title = "Lead Options";
        final Context currentContext = activity;
        // Rebuilds the visible leads with the same filter formatLeads uses, so an index computed
        // from the rows points at the right lead.
        final List<Lead> finalLeads = new ArrayList<Lead>();
        for (Lead lead : activity.leads)
        {
          if (activity.isReadShown() || !lead.isRead)
          {
            finalLeads.add(lead);
          }
        }

        int rowsBefore = 0;

        // The index into the shown leads is the number of child rows in earlier groups plus
        // childPosition. For example, groups of 3 and 2 rows and a tap on the second group's row 1
        // give 3 + 1 = 4. This relies on rows following the order of leads.
        for (int i = 0; i < groupPosition; i++)
        {
		  rowsBefore += childData.get(i).size();
        }

        // get the position of the item they clicked
        final int position = rowsBefore + childPosition;

        String tempArray[] =
          {"Delete", "Mark as Read/Unread", "View Vehicle", "Email", "Call", "Cancel"};

        // Without phone call support the "Call" entry is dropped, so "Cancel" sits at index 4;
        // case 4 checks choices.length and then does nothing.
        if(!EvroLinApplication.getInst().isPhoneCallCable)
        {
          tempArray = new String[]{"Delete", "Mark as Read/Unread", "View Vehicle", "Email", "Cancel"};
        }
        
        final String[] choices = tempArray;

        // The listener for the alert dialog buttons
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener()
            {
              public void onClick(final DialogInterface dialog, int which)
              {
                switch (which)
                {
                  // Delete the lead
                  case 0:
                  {
                    AlertDialog.Builder builder =
                        new AlertDialog.Builder(currentContext);
                    builder
                        .setMessage(
                            "Are you sure you want to delete this lead?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                        {
                          public void onClick(
                              @SuppressWarnings("unused") DialogInterface dialog,
                              @SuppressWarnings("unused") int id)
                          {

                            Client client =
                                EvroLinApplication
                                    .getInst().getClient(activity);
                            if (client != null)
                            {
                              // Deletes the lead at the computed position, then refreshList
                              // reloads from page 1.
                              client.deleteLead(finalLeads.get(position).leadId);

                              // refresh
                              refreshList();
                            }
                          }
                        }).setNegativeButton("No", null).show();

                    break;
                  }
                    // Mark the lead as read/unread
                  case 1:
                  {
                    Client client =
                        EvroLinApplication.getInst()
                            .getClient(activity);
                    if (client != null)
                    {
                      // Sends the opposite of the lead's current read flag; the list refreshes
                      // only when the call reports success.
                      boolean result =
                          client.markAsRead(
                              finalLeads.get(position).leadId,
                              !finalLeads.get(position).isRead);
    
                      if (result)
                      {
                        // refresh
                        refreshList();
                      }
                    }

                    break;
                  }
                    // View the vehicle
                  case 2:
                  {
                    Intent actionIntent =
                        new Intent(currentContext,
                            VehicleDetailsActivity.class);
                    actionIntent
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    actionIntent.setAction("EDIT");
                    // Opens the lead's vehicle in edit mode, passing its id as "VEHICLE_ID".
                    actionIntent.putExtra("VEHICLE_ID",
                    		finalLeads.get(position).vehicleId);
                    activity.startActivity(actionIntent);
                    
                    break;
                  }
                    // Email the lead
                  case 3:
                  {

                    Intent emailIntent =
                        new Intent(
                            android.content.Intent.ACTION_SEND);

                    emailIntent
                        .putExtra(Intent.EXTRA_EMAIL,
                            new String[]
                            {finalLeads
                                .get(position).email });

                    emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                        "The Subject");

                    // The message/rfc822 type limits the chooser to apps that handle email.
                    emailIntent.setType("message/rfc822");

                    activity.startActivity(Intent.createChooser(
                        emailIntent, "Send Email"));

                    break;
                  }
                    // Call the lead
                  case 4:
                  {
                    if(choices.length == 6)
                    {
                        Intent phoneIntent =
                            new Intent(Intent.ACTION_DIAL, Uri
                                .parse("tel:"
                                       + Uri.encode(finalLeads.get(position).phone)));
    
                        activity.startActivity(phoneIntent);
                    }
                      
                    break;
                  }
                }
                // Dismissal runs for every choice, including Cancel, which matches no case. Any
                // exception it throws is passed to the application handler rather than propagated.
                try
                {
                  dialog.dismiss();
                }
                catch (Exception e)
                {
                  EvroLinApplication.handleException("LeadsActivity", e);
                }
              }
            };

        // create the dialog
        Dialog dialog = SelectionDialog.onCreateDialog(
            title, 
            choices, 
            activity, 
            listener);
        // Dismiss the dialog on touches outside of the window
        dialog.setCanceledOnTouchOutside(true);

        // show the dialog
        dialog.show();

        return false;
      }
    };
    
    this.scrollListener = new AbsListView.OnScrollListener()
    {
      @Override
      public void onScrollStateChanged(AbsListView view,
          int scrollState)
      {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem,
          int visibleItemCount, int totalItemCount)
      {
        // onScroll fires repeatedly, also at once when the listener is set and whenever the list
        // is laid out empty. Reaching the last shown row, e.g. first 10 + visible 8 >= 18 total,
        // requests the next page.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        if ((lastInScreen >= totalItemCount) && totalItemCount > 0)
        {
          loadMore();
        }
      }
    };
    
  }

  private void initListView()
  {
    this.leadsListView =
        (ExpandableListView) this.findViewById(R.id.leadsList);

    // Set up our adapter
    this.formatLeads(this.isReadShown());

    this.listAdapter =
        new LeadsListAdapter(this, this.groupData, R.layout.lead_header, new String[]
        {"DATE", "UNREAD" }, new int[]
        {R.id.dayOfLeads, R.id.numberOfUnread }, this.childData,
            R.layout.lead_item, new String[]
            {"NAME", "VEHICLE", "COMMENTS", "TIME", "ISREAD" }, new int[]
            {R.id.leadName, R.id.leadVechicleDescription, R.id.leadComment,
                R.id.leadPostTime, R.id.leadIsRead });

    this.leadsListView.setAdapter(listAdapter);

    this.expandGroups();

    this.leadsListView.setOnChildClickListener(this.leadsListener);
    this.leadsListView.setOnScrollListener(this.scrollListener);
  }

  /**
   * Starts a task that downloads the next page of leads
   */
  private void loadMore()
  {
    // Starts nothing after a short page has ended paging, or while fetch is running.
    if (this.canLoadMore && !this.isLoading)
    {
      DownloadMoreLeadsTask downloadTask =
          new DownloadMoreLeadsTask(this, this);
      downloadTask.execute(this.params);
    }
  }

  /**
   * pageNum is advanced and then stepped back if the page is short. With perPage 20 and pageNum 2,
   * a page of 20 leaves pageNum at 3; a page of 7 leaves it at 2 and stops paging.
   */
  public void addLeads(List<Lead> inLeads)
  {
    this.params.pageNum++;      
    this.leads.addAll(inLeads);
    if (inLeads.size() < this.params.perPage)
    {
      this.params.pageNum--;
      this.canLoadMore = false;
    }
    this.formatLeads(this.isReadShown());
    expandGroups();
    this.listAdapter.notifyDataSetChanged();
  }

  /**
   * Walks leads in order and starts a new group whenever the formatted day changes, so only
   * consecutive leads from the same day share a group. A group is kept when read leads are shown
   * or when it holds an unread lead. For example, [Mon unread, Mon read, Tue read] with showRead
   * false gives one Mon group with UNREAD 1 and one child.
   */
  private void formatLeads(boolean showRead)
  {
    this.groupData.clear();
    this.childData.clear();

    Map<String, String> currentGroup = new HashMap<String, String>();
    List<Map<String, String>> children = new ArrayList<Map<String, String>>();

    int unread = 0;
    String LeadDateString = null;

    // The label lets the unread branch skip the read-lead branch below.
    nextLead:
    for (Lead child : this.leads)
    {
      // date string of the current lead
      String currentLeadDateString =
          DateEx.beautifyDate(DateEx.stringToDate(child.dateEntered));

      if (!currentLeadDateString.equals(LeadDateString))
      {
        // either it's the first time through the list
        // or the lead does not belong to the same group as
        // the previous, in either case create a new group

        // commit the previous group if the unread > 0,
        // or the user chose to show all leads
        if (LeadDateString != null
            && (showRead || unread > 0))
        {
          currentGroup.put("DATE", LeadDateString);
          currentGroup.put("UNREAD", String.valueOf(unread));

          this.groupData.add(currentGroup);
          currentGroup = new HashMap<String, String>();
          // reset unread lead count
          unread = 0;

          this.childData.add(children);
          children = new ArrayList<Map<String, String>>();
        }

        // update date string
        LeadDateString = currentLeadDateString;
      }
      
      if(!child.isRead)
      {
        // we have a new unread lead
        unread++;
        // create a child for this lead
        Map<String, String> currentChild = new HashMap<String, String>();          
        currentChild.put("NAME", child.name);
        currentChild.put("TIME",
            DateEx.beautifyTime(DateEx
                .stringToDate(child.dateEntered)));
        // This branch only handles unread leads, so the value here is always "UNREAD".
        currentChild.put("ISREAD", child.isRead ? "" : "UNREAD");
        currentChild.put("VEHICLE", child.vehicle);
        currentChild.put("COMMENTS", child.comments);
        children.add(currentChild);
        continue nextLead;
      }

      // if showRead is true, also add
      // read leads as well as unread
      if (showRead)
      {
        Map<String, String> currentChild = new HashMap<String, String>();
        currentChild.put("NAME", child.name);
        currentChild.put("TIME",
            DateEx.beautifyTime(DateEx
                .stringToDate(child.dateEntered)));
        // Only read leads reach this point, so the value here is always "".
        currentChild.put("ISREAD", child.isRead ? "" : "UNREAD");
        currentChild.put("VEHICLE", child.vehicle);
        currentChild.put("COMMENTS", child.comments);
        children.add(currentChild);
      }      
    }

    // commit the last group to the list
    if (LeadDateString != null && (showRead || unread > 0))
    {
      currentGroup.put("DATE", LeadDateString);
      currentGroup.put("UNREAD", String.valueOf(unread));

      this.groupData.add(currentGroup);
      currentGroup = new HashMap<String, String>();      

      this.childData.add(children);
      children = new ArrayList<Map<String, String>>();      
    }    
  }

  /**
   * Resets paging to page 1, empties the data and asks loadMore for page 1. The list is rebuilt at
   * once from the now empty leads, so it shows nothing until the new page is added.
   */
  public void refreshList()
  {
    if(!this.isRefreshing)
    {
      this.isRefreshing = true;
      // Scrolls the list back to the top.
      this.leadsListView.setSelectionAfterHeaderView();
      // reset the params of the list
      this.params.pageNum = 1;
      this.canLoadMore = true;
      this.initLeads();
      
      // reset the lists    
      this.loadMore();
      this.formatLeads(this.isReadShown());
      expandGroups();
      this.listAdapter.notifyDataSetChanged();
      
      this.isRefreshing = false;
    }
  }

  /**
   * The button label holds the filter state: it names the action a tap would take. When it shows
   * the ShowAll string, read leads are currently hidden.
   */
  private boolean isReadShown()
  {
    return !this.showUnreadButton
        .getText()
        .equals(
            this.getResources().getString(
                R.string.Activities_Leads_Button_ShowAll));
  }

  @Override
  public void onClick(View v)
  {
    if (v.getId() == this.refreshButton.getId())
    {
      this.refreshList();
    }
    // Set the text to the opposite of what we should
    // do when clicked
    else if (v.getId() == this.showUnreadButton.getId())
    {

      if (this.isReadShown())
      {
        this.showUnreadButton
            .setText(R.string.Activities_Leads_Button_ShowAll);
      }
      else
      {
        this.showUnreadButton
            .setText(R.string.Activities_Leads_Button_ShowUnread);
      }
      // Toggling the filter may also request the next page.
      if(this.canLoadMore)
      {
        this.loadMore();
      }
      this.formatLeads(this.isReadShown());
      expandGroups();
      this.listAdapter.notifyDataSetChanged();    
      
    }
  }
  
  private void expandGroups()
  {
    // Groups are expanded only when the dealer profile asks for it; otherwise they keep their
    // current state.
    if(EvroLinApplication.getInst().getDealerProfile().expandableListDefaultOpen)
    {
      for (int i = 0; i < this.groupData.size(); i++)
      {
        this.leadsListView.expandGroup(i); 
      }
    }
  }
}
