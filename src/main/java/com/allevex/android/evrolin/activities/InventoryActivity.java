/*
 * Shows a dealer's vehicle inventory as a paged list that the user can filter, sort, search and
 * reset, and lets the user open a vehicle for editing or delete it with a long press. Every query
 * goes through one shared InventoryParameters object: each dialog writes its choice into it and
 * then calls refreshList, which clears the vehicles list, goes back to page 1 and starts a
 * DownloadMoreVehiclesTask. addMoreVehicles appends each batch to the same list the adapter wraps
 * and stops paging once a short page arrives. Scrolling to the bottom asks loadMore for the next
 * page. Coming back from a vehicle screen reloads only that one vehicle in place.
 */
package com.allevex.android.evrolin.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.adapters.InventoryListAdapter;
import com.evrolin.api.Client;
import com.evrolin.api.decodedvin.dom.Make;
import com.evrolin.api.decodedvin.dom.Model;
import com.evrolin.api.dom.InventoryVehicle;
import com.evrolin.dialog.SelectionDialog;
import com.evrolin.fragments.CfsBaseActivity;
import com.evrolin.parser.NestedMakeModelParser;
import com.evrolin.tasks.DeleteVehicleTask;
import com.evrolin.tasks.DownloadMoreVehiclesTask;
import com.evrolin.tasks.dom.InventoryParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InventoryActivity extends CfsBaseActivity implements OnClickListener
{
    /**
     * Set in refreshList and cleared in addMoreVehicles, and loadMore skips while it is true. It
     * is public, like the two flags below, so code outside this class can read or change it.
     */
    public boolean isLoading = false;
    /**
     * Keeps the filter and sort menus from opening twice. The dismiss or cancel listeners of the
     * dialogs set it back to false.
     */
    public boolean dialogShowing = false;
    /**
     * Set once a delete confirmation is accepted, so only one delete can start. This class never
     * clears it.
     */
    public boolean deleting = false;

    /**
     * Wraps the vehicles list itself, so changes to vehicles show only after notifyDataSetChanged
     * is called.
     */
    private volatile InventoryListAdapter listAdapter;
    /**
     * One list shared by the adapter, the click listeners and the paging code. It is only assigned
     * in onCreate and is otherwise cleared and refilled in place, so the adapter always points at
     * it.
     */
    private volatile List<InventoryVehicle> vehicles;
    /**
     * Holds the page, page size, search text, filters and sort order for every request. The reset
     * button swaps it for a fresh default object, and it is kept across recreation through the
     * saved instance state.
     */
    private volatile InventoryParameters inventoryParameters;

    private Button filterButton;
    private ImageButton searchButton;
    private Button sortButton;
    private Button resetButton;

    private volatile ListView inventoryListView;
    private TextView sortOrderView;

    // Listeners
    private OnItemLongClickListener inventoryLongClickListener;
    private OnItemClickListener inventoryListener;

    /**
     * Turns false when a page comes back shorter than perPage. Only refreshList turns it back to
     * true.
     */
    private boolean canLoadMore = true;
    /**
     * Id of the vehicle opened from the list, or -1. onResume refreshes that one row and then
     * resets the id. Zero or below means there is nothing to refresh.
     */
    private long viewVehicleId = -1;
    /**
     * Set by fetch when a client was found and cleared by the reset button. init only wires up the
     * views while it is false.
     */
    private boolean isLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
       
        // Create default parameters
        inventoryParameters = new InventoryParameters();
        
        // Create empty vehicles list
        vehicles = new ArrayList<InventoryVehicle>();
        
        // The parameters and the empty list exist before any view wiring, because the adapter and
        // every request use them.
        setContentView(R.layout.activities_inventory);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	// Only the query parameters are stored here. The vehicles list is not saved.
    	savedInstanceState.putSerializable("params", inventoryParameters);
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	// Keeps the defaults from onCreate when nothing was saved under this key.
    	if (savedInstanceState.getSerializable("params") != null)
    		inventoryParameters = (InventoryParameters)savedInstanceState.getSerializable("params");

    	super.onRestoreInstanceState(savedInstanceState);
	}
    
    @Override
    protected int getTitleResource()
    {
        return R.string.Activities_Inventory_Title;
    }

    @Override
    public void onResume()
    {
        // Super the entire onResume.
        super.onResume();
        
        // If we came back from a vehicle view/edit/add
        if (viewVehicleId > 0)
        {
        	// Find the vehicle thats been updated/edited/added in the list
        	int location = -1;
        	// Linear scan for the vehicle the user opened. location stays -1 when that id is no
        	// longer in the list, for example after a refresh.
        	if (vehicles != null)
        	{
        		int i = 0;
        		for(InventoryVehicle v : vehicles)
        		{
        			if (v.vehicleId == viewVehicleId)
        			{
        				location = i;
        				break;
        			}
        			i++;
        		}
        	}
        	
        	// We found it
            if (location > -1)
            {
            	// Get the updated detals
            	Client client = EvroLinApplication.getInst().getClient(this);
            	if (client != null)
            	{
            		// Replaces the row with a freshly fetched copy so that edits made on the
            		// details screen show up. A null result leaves the old row as it was.
            		InventoryVehicle vehicle = client.getInventoryDetails(viewVehicleId);
            		if (vehicle != null)
            		{
            			vehicles.set(location, vehicle);
            		}
            	}
            }

            // Notify the adapter there was a change in the vehicle list
            if (listAdapter != null)
            	listAdapter.notifyDataSetChanged();
        }

        // Cleared on every resume, so a later resume does not fetch the same vehicle again.
        viewVehicleId = -1;
    }

    @Override
    public void load()
    {
    	super.load();
        // load only pushes the vehicles already in the list to the adapter. The rows themselves
        // are added in fetch.
        loadVehicleList();
    }

    @Override
    public void fetch()
    {
    	super.fetch();
    	// Make sure our page number is higher than zero 
    	if (inventoryParameters.page == 0)
    		inventoryParameters.page = 1;
    	
    	// Get the client
    	Client client = EvroLinApplication.getInst().getClient(this);
    	if (client != null)
    	{
    		// Fill the vehicle list
    		isLoaded = true;
    		// Results are appended to whatever vehicles already holds, not swapped in. isLoaded is
    		// only set when a client exists.
    		vehicles.addAll(Arrays.asList(client.getInventory(inventoryParameters)));
    	}
    }

    @Override
    public void init ()
    {
    	// Skips the wiring once data has been loaded, so the listeners, adapter and buttons are
    	// not set up a second time.
    	if (!isLoaded)
    	{
	        // Initialize the listeners
	        initListener();
	        // Initialze the inventoryListView, set the adapters, and set listeners
	        initListView();
	        // Initialze the buttons and set listeners
	        initButtons();
	        // Initialzize the views
	        initViews();
    	}
    }

    /**
     * Notify the list adapter of changes on the UI thread
     */
    private void loadVehicleList()
    {
    	// Posted to the UI thread because notifyDataSetChanged must run there, whatever thread
    	// load is called from.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listAdapter.notifyDataSetChanged();
			}
    	});
    }

    /**
     * Initialize required listeners
     */
    private void initListener()
    {
        // Side menu listener
        listener = new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
                // listener is inherited from the base activity. Entries are matched by index:
                // group 0 holds the navigation entries, group 1 settings and group 2 logout.
                if (groupPosition == 0)
                {
                    // Dashboard
                    if (childPosition == 0)
                    {
                        Intent navigationIntent = new Intent(InventoryActivity.this, DashboardActivity.class);
                        // CLEAR_TOP goes back to an existing dashboard instead of stacking a new
                        // one, and finish removes this list as well.
                        navigationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(navigationIntent);
                        finish();
                    }
                    // Account
                    if (childPosition == 1)
                    {
                        Intent navigationIntent = new Intent(InventoryActivity.this, AccountActivity.class);
                        startActivity(navigationIntent);
                        finish();
                    }
                    // Leads
                    if (childPosition == 2)
                    {
                        Intent navigationIntent = new Intent(InventoryActivity.this, LeadsActivity.class);
                        startActivity(navigationIntent);
                        finish();
                    }
                    // Add Vehicle
                    if (childPosition == 3)
                    {
                        // Both add entries open VehicleDetailsActivity with the ADD action. The
                        // quick variant differs only by the QUICK_ADD extra and by keeping this
                        // list alive underneath it.
                        Intent navigationIntent = new Intent(InventoryActivity.this, VehicleDetailsActivity.class);
                        navigationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        navigationIntent.setAction("ADD");
                        startActivity(navigationIntent);
                        finish();
                    }
                    // Quick Add Vehicle
                    if (childPosition == 4)
                    {
                        Intent navigationIntent = new Intent(InventoryActivity.this, VehicleDetailsActivity.class);
                        navigationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        navigationIntent.setAction("ADD");
                        navigationIntent.putExtra("QUICK_ADD", true);
                        startActivity(navigationIntent);
                        
                        // Don't finish, keep this activity going
                    }
                }

                // Settings
                if (groupPosition == 1
                        && childPosition == 0)
                {
                    // Settings opens on top without finishing, so pressing back returns to the
                    // list.
                    Intent navigationIntent = new Intent(InventoryActivity.this, SettingsActivity.class);
                    startActivity(navigationIntent);
                }
                // Logout
                if (groupPosition == 2
                        && childPosition == 0)
                {
                    logout();
                }

                // Returning false reports the click as not consumed.
                return false;
            }
        };

        // Event listener for a click on an inventory list item for viewing the vehicle
        inventoryListener = new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	// We clicked on a list item, set id and go to the details
            	viewVehicleId = vehicles.get(position).vehicleId;
                Intent viewIntent = new Intent(InventoryActivity.this, VehicleDetailsActivity.class);
                viewIntent.putExtra("VEHICLE_ID", viewVehicleId);
                // SINGLE_TOP reuses a details screen that is already on top instead of creating
                // another. The EDIT action together with the VEHICLE_ID extra sets it apart from
                // the ADD entries of the side menu.
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                viewIntent.setAction("EDIT");
                startActivity(viewIntent);
            }
        };
        
        // Save a local activity pointer for the long click listener
        
        final InventoryActivity activity = this;
        // Event listener for long press on a inventory list item for deleting vehicle
        inventoryLongClickListener = new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int which, long id)
            {
            	// Show an alert dialog
            	AlertDialog.Builder alert = new AlertDialog.Builder(InventoryActivity.this);
                alert.setTitle("Delete?");
                alert.setMessage("Are you sure you wish to delete this vehicle?");

                // Ok we're sure
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    	// This allows us to start deleting one vehicle at a time
                    	if (!deleting)
                    	{
                    		deleting = true;
	                    	// The list may have shrunk while the dialog was open, for example
	                    	// through a refresh. The size check keeps the read inside its bounds.
	                    	if (which < vehicles.size())
	                    	{
	                    		// Delete the vehicle
	                    		DeleteVehicleTask task = new DeleteVehicleTask(activity, InventoryActivity.this);
	                    		task.execute(vehicles.get(which).vehicleId);
	                    	}
                    	}
                    }
                });
                alert.setNegativeButton("Cancel", null);
                alert.show();

                // Returning true consumes the long press, so the plain item click listener does
                // not also fire.
                return true;
            }
        };
    }

    /**
     * Initialze the inventoryListView and set the adapter up with the array list
     * Set the long click item and the scroll listener.
     */
    private void initListView()
    {
        // Find the list view
        inventoryListView = (ListView) findViewById(R.id.inventoryList);
        // Long clicks must be enabled for the delete listener to receive presses.
        inventoryListView.setLongClickable(true);

        // Create the list adapter
        listAdapter = new InventoryListAdapter(this, R.layout.inventory_item, R.id.inventoryItemName, vehicles);
        // Set the adapter to the view
        inventoryListView.setAdapter(listAdapter);
        // Set the on long item click listener
        inventoryListView.setOnItemLongClickListener(inventoryLongClickListener);
        // Set the on regular click listener
        inventoryListView.setOnItemClickListener(inventoryListener);

        //set scroll listener for scrolling through large data
        inventoryListView.setOnScrollListener(new OnScrollListener()
        {
            // Called on every scroll step. Example: with 10 rows visible starting at row 30 of 40,
            // 30 + 10 >= 40 and 40 > 10, so loadMore is asked for the next page. An empty list, or
            // one that fits on a single screen, never pages, because its size does not exceed the
            // visible count.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                //if we're done scrolling all the way down AND we've already got a list to work w/
                if (firstVisibleItem + visibleItemCount >= totalItemCount
                        && vehicles.size() > visibleItemCount)
                    loadMore();
            }

            // Scroll state changes are ignored. Paging is decided only from positions in onScroll.
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            { }
        });
    }

    /**
     * Initialze the buttons and their click listener
     */
    private void initButtons()
    {
        // All four buttons share this activity as their click listener, and onClick tells them
        // apart by view id.
        filterButton = (Button) findViewById(R.id.inventoryMenuFilter);
        filterButton.setOnClickListener(this);

        resetButton = (Button) findViewById(R.id.inventoryMenuRefresh);
        resetButton.setOnClickListener(this);

        searchButton = (ImageButton) findViewById(R.id.inventoryMenuSearch);
        searchButton.setOnClickListener(this);

        sortButton = (Button) findViewById(R.id.inventoryMenuSort);
        sortButton.setOnClickListener(this);
    }

    /**
     * Initialzize the views
     * 
     */
    private void initViews()
    {
        // Shows the current sort order. The sort dialogs and the reset button write to it.
        sortOrderView = (TextView) findViewById(R.id.SortByDescription);
    }

    /**
     * Load more vehicles
     */
    private void loadMore()
    {
        //go through the list and request the API for more data
        if (canLoadMore && !isLoading)
        {
            //increase the pages
            inventoryParameters.page++;
            // The page is advanced before the request starts. If the batch comes back short,
            // addMoreVehicles steps it back. isLoading is not raised here, so only canLoadMore and
            // a refresh in progress hold this call back.
            DownloadMoreVehiclesTask downloadTask = new DownloadMoreVehiclesTask(this, this);
            downloadTask.execute(new InventoryParameters[]
                {
                    inventoryParameters
                });
        }
    }

    /**
     * Appends a downloaded batch to the shared list and decides whether paging can go on. Example:
     * perPage 20, 40 rows held, a batch of 12 arrives; 52 - 40 = 12 < 20, so the page is stepped
     * back and canLoadMore turns false. A full batch of 20 changes neither. It ends by notifying
     * the adapter, so it has to run on the UI thread.
     */
    public void addMoreVehicles(List<InventoryVehicle> vehiclesToAdd)
    {
        //add the list to the vehicle list
        int oldSize = vehicles.size();
        vehicles.addAll(vehiclesToAdd);

        //if we didn't get back as much as we asked for
        if ((vehicles.size() - oldSize) < inventoryParameters.perPage)
        {
            //decrease the pages again
            inventoryParameters.page--;
            // From here on, only refreshList turns paging back on.
            canLoadMore = false;
        }

        //notify the adapter so we can update the list
        listAdapter.notifyDataSetChanged();

        isLoading = false;
    }

    /**
     * Restarts the query from page 1 with whatever search, filters and sort are currently in
     * inventoryParameters. It is called for a search, for the reset button and when a filter or
     * sort choice closes.
     */
    public void refreshList()
    {
        //reset the pages just in case
        inventoryParameters.page = 1;

        // isLoading blocks scroll paging until addMoreVehicles has taken in the first page.
        isLoading = true;
        canLoadMore = true;
        //clear the list
        vehicles.clear();
        //refresh the list
        DownloadMoreVehiclesTask downloadTask = new DownloadMoreVehiclesTask(this, this);
        // The list is emptied before this request starts, so the first batch replaces the old rows
        // rather than following them.
        downloadTask.execute(new InventoryParameters[]
            {
                inventoryParameters
            });

        // Scrolls back to the top so the new first page is in view.
        inventoryListView.setSelectionAfterHeaderView();
    }

    /**
     * On any button press, check if the search button was pressed.  If so, open a search alert dialog
     * 
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Check for search key
        if (keyCode == KeyEvent.KEYCODE_SEARCH)
        {
            // The hardware search key opens the same prompt as the search button. The key event is
            // still passed on to the base class.
            searchStringInput();
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Set the search string, then refresh the list which will cause the search to happen
     * 
     * @param searchString
     */
    private void search(String searchString)
    {
        //set the search string to our parameter's search string
        inventoryParameters.searchString = searchString;

        //call our refreshList method which takes care of our list refreshing
        refreshList();
    }

    /**
     * Search prompter
     */
    private void searchStringInput()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Search");
        alert.setMessage("Enter text to search for: ");

        // The text field is final so the Ok handler can read it once the user confirms. An empty
        // entry is still passed to search and so clears the search text.
        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String value = input.getText().toString();
                search(value);
            }
        });

        // Cancel leaves the current search string and list unchanged.
        alert.setNegativeButton("Cancel", null);

        alert.show();
    }

    private void filterMenu()
    {
        // Ignores the press while a menu is marked as showing.
        if (!dialogShowing)
        {
            dialogShowing = true;
            String title = "Filter By";
            String[] choices = new String[] {
                    "Condition", "Make/Model", "Availability"
            };
            // Indexes 0 to 2 follow the order of the choices array. Each one opens its sub-menu
            // and closes this one.
            Dialog dialog = SelectionDialog.onCreateDialog(title, choices, this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case 0:
                            {
                                filterConditionMenu();
                                dialog.dismiss();
                                break;
                            }
                        case 1:
                            {
                                filterMakesMenu();
                                dialog.dismiss();
                                break;
                            }
                        case 2:
                            {
                                filterAvailability();
                                dialog.dismiss();
                                break;
                            }
                        default:
                            {
                                break;
                            }
                    }
                }
            });

            // Both dismiss and cancel clear the flag so the filter and sort buttons respond again.
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    dialogShowing = false;
                }
            });

            dialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    dialogShowing = false;

                }
            });

            // Touching outside the menu cancels it, which also runs the listeners above.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

        }
    }

    private void filterConditionMenu()
    {
        String title = "Condition";
        // Index 0, Any, stores an empty condition. The other three store their label text as is.
        String[] choices = new String[] {
                "Any", "New", "Used", "Certified"
        };
        Dialog dialog = SelectionDialog.onCreateDialog(title, choices, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case 0:
                        {
                            inventoryParameters.condition = "";
                            dialog.dismiss();
                            break;
                        }
                    case 1:
                        {
                            inventoryParameters.condition = "New";
                            dialog.dismiss();
                            break;
                        }
                    case 2:
                        {
                            inventoryParameters.condition = "Used";
                            dialog.dismiss();
                            break;

                        }
                    case 3:
                        {
                            inventoryParameters.condition = "Certified";
                            dialog.dismiss();
                            break;

                        }
                    default:
                        {
                            break;
                        }
                }
            }
        });

        // On Android, cancelling a dialog also dismisses it, so every close, answered or not,
        // reloads the list from page 1 with the current condition.
        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                refreshList();
                dialogShowing = false;
            }
        });

        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialogShowing = false;

            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Builds a two-step picker, first the make and then the model, from the dealer's makes and
     * models. A missing client, a missing parser and an empty make list all end in the same
     * no-makes toast.
     */
    private void filterMakesMenu()
    {
        final NestedMakeModelParser parser;
        String title = "Make";
        final Make[] choices;

        //get all the makes for this dealer
        Client client = EvroLinApplication.getInst().getClient(this);
        if (client != null)
        {
            parser = client.getDealerMakesModels();
            if (parser != null)
            {
                choices = parser.getMakes();
                if (choices != null && choices.length > 0)
                {
                    dialogShowing = true;
                    // Slot 0 is kept for Any, so the array is one longer than the makes and the
                    // makes start at index 1. Example: makes A, B and C give Any, A, B, C.
                    String[] makeStringArray = new String[choices.length + 1];
                    makeStringArray[0] = "Any";
                    int i = 1;
                    for (Make choice : choices)
                    {
                        makeStringArray[i] = choice.name;
                        i++;
                    }
                    Dialog dialog = SelectionDialog.onCreateDialog(title, makeStringArray, this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // refresh is set only for Any. A real make leaves the reload to the
                            // model dialog's dismiss listener. Example: picking B at index 2 gives
                            // selected 1, and choices[1] is B.
                            boolean refresh = false;
                            //if we have anything but 'any'
                            if (which > 0)
                            {
                                //subtract 1 to match up w/ the correct listed make
                                int selected = which - 1;
                                //get all the models for the selected make
                                Model[] modelChoices = parser.getModels(choices[selected].identifier, choices[selected].name);
                                //set the make parameter to the correct make
                                inventoryParameters.make = choices[selected].name;
                                // The model is cleared as soon as a make is chosen, so a model
                                // from an earlier make is not kept if the model dialog is closed
                                // without a pick.
                                inventoryParameters.model = "";

                                // A null model list becomes an empty one, so the model dialog
                                // still shows Any alone.
                                if (modelChoices == null)
                                    modelChoices = new Model[0];

                                final Model[] modelArray = modelChoices;
                                String[] modelStringArray = new String[modelArray.length + 1];
                                modelStringArray[0] = "Any";
                                // this array starts at one
                                // because we're filling it
                                // inside the for loop
                                int i = 1;
                                for (Model model : modelArray)
                                {
                                    modelStringArray[i] = model.name;
                                    i++;
                                }

                                Dialog modelDialog = SelectionDialog.onCreateDialog("Model", modelStringArray, InventoryActivity.this, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int modelNum)
                                    {
                                        // Same offset as the makes: modelNum 3 reads
                                        // modelArray[2], and 0 means any model.
                                        if (modelNum != 0)
                                        {
                                            //set the model parameter to that model
                                            inventoryParameters.model = modelArray[modelNum - 1].name;
                                        }
                                        else
                                        {
                                            inventoryParameters.model = "";
                                        }

                                        // A failure while dismissing is passed to the app's
                                        // exception handler instead of escaping from the click.
                                        try
                                        {
                                            dialog.dismiss();
                                        }
                                        catch (Exception e)
                                        {
                                            EvroLinApplication.handleException("InventoryActivity", e);
                                        }
                                    }
                                });

                                // The reload for a chosen make happens here, after the model has
                                // been set, whether the model dialog was answered or cancelled.
                                modelDialog.setOnDismissListener(new OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog)
                                    {
                                        refreshList();
                                        dialogShowing = false;
                                    }
                                });

                                modelDialog.setCanceledOnTouchOutside(true);
                                modelDialog.show();

                            }
                            //we got the option to display all makes/models
                            else
                            {
                                //we are now making a new request for vehicles
                                refresh = true;

                                inventoryParameters.make = "";
                                inventoryParameters.model = "";
                            }

                            try
                            {
                                dialog.dismiss();
                                // Only the Any path reloads here, and the menu is closed before
                                // the list is cleared.
                                if (refresh)
                                    refreshList();
                            }
                            catch (Exception e)
                            {
                                EvroLinApplication.handleException("InventoryActivity", e);
                            }
                        }
                    });

                    // The makes dialog has no dismiss listener. This cancel and the model dialog's
                    // dismiss are the places here that clear the flag.
                    dialog.setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            dialogShowing = false;
                        }
                    });

                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
                else
                {
                    // Shown when the dealer has no makes. The two else branches below show the
                    // same message when the parser or the client is missing.
                    EvroLinApplication.getInst().makeToast(R.string.General_Error_NoMakes, this);
                }
            }
            else
            {
                EvroLinApplication.getInst().makeToast(R.string.General_Error_NoMakes, this);
            }
        }
        else
        {
            EvroLinApplication.getInst().makeToast(R.string.General_Error_NoMakes, this);
        }
    }

    private void filterAvailability()
    {
        String title = "Availability";
        // The sold state is stored as the text False or True, not as a boolean. An empty string
        // leaves it out of the query.
        String[] choices = new String[] {
                "Both", "Available", "Sold"
        };
        Dialog dialog = SelectionDialog.onCreateDialog(title, choices, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                switch (which)
                {
                    case 0:
                        {
                            //both
                            //same as not setting the parameter at all
                            inventoryParameters.availability = "";
                            dialog.dismiss();
                            break;
                        }
                    case 1:
                        {
                            //available + sold is false
                            inventoryParameters.availability = "False";
                            dialog.dismiss();
                            break;
                        }
                    case 2:
                        {
                            //available + sold is true
                            inventoryParameters.availability = "True";
                            dialog.dismiss();
                            break;
                        }
                    default:
                        {
                            break;
                        }
                }
            }
        });

        // Reloads on any close, so cancelling also refreshes with the availability unchanged.
        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                refreshList();
                dialogShowing = false;
            }
        });

        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialogShowing = false;
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onClick(View v)
    {
        // Views are matched by id against the four buttons stored in initButtons, so those must
        // have been wired before any click arrives.
        if (v.getId() == sortButton.getId())
        {
            if (!dialogShowing)
            {
                dialogShowing = true;

                //sort options.
                //need different ordering based on the option that was selected.
                String title = "Sort By";
                // The order of this array fixes the index used by the switch below: 0 date added,
                // 1 make, 2 mileage, 3 model, 4 price, 5 year.
                final String[] choices = new String[] {
                        getString(R.string.Activities_Inventory_AscendDescend_SortBy_DateAdded),
                        getString(R.string.Activities_Inventory_AscendDescend_SortBy_Make),
                        getString(R.string.Activities_Inventory_AscendDescend_SortBy_Mileage),
                        getString(R.string.Activities_Inventory_AscendDescend_SortBy_Model),
                        getString(R.string.Activities_Inventory_AscendDescend_SortBy_Price),
                        getString(R.string.Activities_Inventory_AscendDescend_SortBy_Year)
                };

                Dialog dialog = SelectionDialog.onCreateDialog(title, choices, this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // choice is final so the inner dialog's listeners can build the sort label
                        // and pick a default direction from it. orderBy is the shown label with
                        // its spaces removed, so the request depends on the resource text; a label
                        // such as Date Added would become DateAdded.
                        final String choice = choices[which];
                        //set the name of the sort order here for the api request
                        inventoryParameters.orderBy = choices[which].replace(" ", "");

                        dialogShowing = true;
                        dialog.dismiss();
                        String title = "Order";
                        String[] orderChoices = null;

                        //need different ordering based on the option that was selected.
                        switch (which)
                        {
                            // Each case offers wording that fits the field, but in the inner
                            // dialog index 0 always means ascending and index 1 descending.
                            case 0:
                                orderChoices = new String[] {
                                 getString(R.string.Activities_Inventory_AscendDescend_OldNew),
                                 getString(R.string.Activities_Inventory_AscendDescend_NewOld)
                                 };
                                break;
                            case 1:
                                orderChoices = new String[] {
                                 getString(R.string.Activities_Inventory_AscendDescend_AZ),
                                 getString(R.string.Activities_Inventory_AscendDescend_ZA)
                                 };
                                 break;
                            case 2:
                                orderChoices = new String[] {
                                 getString(R.string.Activities_Inventory_AscendDescend_LowHigh),
                                 getString(R.string.Activities_Inventory_AscendDescend_HighLow)
                                 };
                                 break;
                            case 3:
                                orderChoices = new String[] {
                                 getString(R.string.Activities_Inventory_AscendDescend_AZ),
                                 getString(R.string.Activities_Inventory_AscendDescend_ZA)
                                 };
                                 break;
                            case 4:
                                orderChoices = new String[] {
                                 getString(R.string.Activities_Inventory_AscendDescend_LowHigh),
                                 getString(R.string.Activities_Inventory_AscendDescend_HighLow)
                                 };
                                 break;
                            case 5:
                                orderChoices = new String[] {
                                        getString(R.string.Activities_Inventory_AscendDescend_OldNew),
                                        getString(R.string.Activities_Inventory_AscendDescend_NewOld)
                                 };
                                 break;
                            // Not reached with the six choices above. It offers plain ascending
                            // and descending labels.
                            default:
                                orderChoices = new String[] {
                                 getString(R.string.Activities_Inventory_AscendDescend_Ascending),
                                 getString(R.string.Activities_Inventory_AscendDescend_Descending)
                                 };
                                 break;
                        }

                        Dialog innerdialog = SelectionDialog.onCreateDialog(title, orderChoices, InventoryActivity.this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case 0:
                                        {
                                            //ascending
                                            sortOrderView.setText(choice + " Ascending");
                                            inventoryParameters.descending = false;
                                            break;
                                        }
                                    case 1:
                                        {
                                            //descending
                                            sortOrderView.setText(choice + " Descending");
                                            inventoryParameters.descending = true;
                                            break;
                                        }
                                }

                                dialog.dismiss();
                                // refreshList repeats this scroll after clearing the list.
                                inventoryListView.setSelectionAfterHeaderView();
                            }
                        });

                        // Every close of the order dialog reloads from page 1. On a cancel, the
                        // listener below sets a default direction first.
                        innerdialog.setOnDismissListener(new OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                refreshList();
                                dialogShowing = false;
                            }
                        });

                        // Example: closing the order dialog without a pick after choosing Price
                        // sorts descending, and after choosing Make sorts ascending.
                        innerdialog.setOnCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                //default behavior
                                //the four options that sort by a higher value default to descending
                                if (choice.equals(getString(R.string.Activities_Inventory_AscendDescend_SortBy_DateAdded))
                                        || choice.equals(getString(R.string.Activities_Inventory_AscendDescend_SortBy_Year))
                                        || choice.equals(getString(R.string.Activities_Inventory_AscendDescend_SortBy_Price))
                                        || choice.equals(getString(R.string.Activities_Inventory_AscendDescend_SortBy_Mileage)))
                                {
                                    inventoryParameters.descending = true;
                                    sortOrderView.setText(choice + " Descending");
                                }
                                //all the other sort by options
                                else
                                {
                                    inventoryParameters.descending = false;
                                    sortOrderView.setText(choice + " Ascending");
                                }

                                dialogShowing = false;

                            }
                        });

                        innerdialog.setCanceledOnTouchOutside(true);
                        innerdialog.show();
                    }
                });

                // The outer sort dialog only resets the flag. The reload comes from the inner
                // order dialog.
                dialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        dialogShowing = false;
                    }
                });

                dialog.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        dialogShowing = false;
                    }
                });

                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        }
        //if we hit the reset button
        else if (v.getId() == resetButton.getId())
        {
            // Clearing isLoaded lets init wire the views again the next time it is called.
            isLoaded = false;
            
            //reset the parameters so it returns the entire inventory
            inventoryParameters = new InventoryParameters();
            // A fresh parameters object drops the search text, filters, sort and page in one step,
            // and the label goes back to its default text.
            sortOrderView.setText(getResources().getString(R.string.Activities_Inventory_Description_Sort));

            refreshList();
            inventoryListView.setSelectionAfterHeaderView();
        }
        //if we hit the search button
        else if (v.getId() == searchButton.getId())
        {
        	// Prompt for search string
            searchStringInput();
        }
        //if we hit the filter button
        else if (v.getId() == filterButton.getId())
        {
            filterMenu();
        }
    }
}
