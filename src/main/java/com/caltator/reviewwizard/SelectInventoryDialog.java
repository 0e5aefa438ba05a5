/*
 * Lets the user set quantities of inventory items for one review facade, keeping the changes in
 * memory and sending only the net result to the responder on OK. onCreate wires the views and
 * reads the configured maximum. loadInventoryOnStartup then fills m_allInventory from three
 * sources: inventory tied to the facade, all other inventory marked restricted, and the
 * responder's current selections with their quantities. applySearch copies the entries that pass
 * the search text into m_inventory, sorts them and rebuilds the list through InventoryAdapter. The
 * add and remove buttons on each row change an entry's count and move its status, and OK turns
 * each status into an add, update or delete call.
 */
package com.caltator.reviewwizard;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.reviewwizard.app.DBException;
import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.RefDBHelper.Facade;
import com.caltator.reviewwizard.app.RefDBHelper.Inventory;
import com.caltator.reviewwizard.app.ReviewApplication;
import com.caltator.reviewwizard.app.ReviewConfig;
import com.caltator.reviewwizard.app.ReviewFacade;
import com.caltator.reviewwizard.app.ReviewInventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SelectInventoryDialog extends Dialog {
	
	private static final String TAG = "com.caltator.reviewwizard.SelectInventoryDialog";
	
	/**
	 * Cap on one entry's count, used only when the config has no "maximum_inventory" entry.
	 */
	private static final int MAX_INVENTORY_SIZE = 99;

	private Response m_responder;
	private Context m_context;
	private ReviewFacade m_reviewFacade;
	private Button m_btnOK;
	private Button m_btnCancel;
	private Button m_btnCreate;
	private ImageButton m_btnSearch;
	private EditText m_txtSearch;
	private ListView m_lstInventory;
	private TextView m_empty;
	
	// USED TO KEEP TRACK OF INVENTORY THAT TIE TO THIS 
	//	BUT ONLY ADD ENTRIES NEEDED TO m_inventory
	private List<Entry> m_inventory;
	/**
	 * Every known inventory entry keyed by inventory id; the row buttons find their entry here
	 * through their tag, and OK walks it, so counts changed on rows that a later search hides are
	 * still sent.
	 */
	private Map<Integer,Entry> m_allInventory;
	private List<ReviewInventory> m_reviewInventory;
	/**
	 * An entry's count may rise to this value and no higher.
	 */
	private int m_maxInventory;
	
	public SelectInventoryDialog(Context context, Response responder, ReviewApplication app, ReviewFacade rf) {
		
		super(context);
		m_responder = responder;
		m_context = context;
		m_reviewFacade = rf;
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectinventory);
		
		setReferences();
		loadInventoryOnStartup();
	}
	
	private void setReferences() {
	
		setTitle(m_context.getResources().getString(R.string.strSelectInventory));

		m_btnOK = (Button)findViewById(R.id.btnSelect);
		m_btnOK.setOnClickListener(okClicked);
		m_btnCancel = (Button)findViewById(R.id.btnCancel);
		m_btnCancel.setOnClickListener(cancelClicked);
		m_btnCreate = (Button)findViewById(R.id.btnCreate);
		m_btnCreate.setOnClickListener(createClicked);
		m_lstInventory = (ListView)findViewById(R.id.lstInventory);
		m_btnSearch = (ImageButton)findViewById(R.id.imgSearch);
		m_btnSearch.setOnClickListener(onSearch);
		m_txtSearch = (EditText)findViewById(R.id.txtSearch);
		
		m_empty = (TextView)findViewById(R.id.empty);
		
		// The default is set first because a missing config entry throws EntryNotFound, which is
		// swallowed and leaves 99 in place.
		m_maxInventory = MAX_INVENTORY_SIZE;
		try {
			m_maxInventory = ReviewApplication.instance().getDB().getConfig().getInteger("maximum_inventory");
		} catch (ReviewConfig.EntryNotFound enf) {
		}

		
	}
	
	View.OnClickListener onSearch = new View.OnClickListener() {
		public void onClick(View v) {
			
			applySearch();
			
		}
	};

	View.OnClickListener okClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
						
			if (m_responder != null) {
				
				// Entries still at INITIAL or EXISTS produce no call, so pressing OK without
				// changes sends only ok.
				for (Entry e:m_allInventory.values()) {
					switch (e.status) {
						case Entry.STATUS_INITIAL:
							// IGNORE
							break;
						case Entry.STATUS_EXISTS:
							// IGNORE
							break;
						case Entry.STATUS_DELETED:
							m_responder.deleteInventory(e.inv);
							break;
						// A newly chosen item; if it was restricted, this facade is added to its
						// facades and saved, so later dialogs list it as tied to the facade. A
						// failed save is only logged, and the add is still sent.
						case Entry.STATUS_INSERTED:
							// MAKE SURE IT CAN BE SELECTED AGAIN FOR THIS FACADE
							if (e.restricted) {
								e.inv.facades.add(ReviewApplication.instance().getDB().getFacade(m_reviewFacade.getOrigFacadeId()));
								try {
									ReviewApplication.instance().getDB().updateInventory(e.inv);
								} catch (SQLiteException err) {
									Log.e(TAG, err.getMessage());
								}
							}
							
							m_responder.addInventory(e.inv, e.count);
							break;
						case Entry.STATUS_UPDATED:
							// MAKE SURE IT CAN BE SELECTED AGAIN FOR THIS FACADE
							if (e.restricted) {
								e.inv.facades.add(ReviewApplication.instance().getDB().getFacade(m_reviewFacade.getOrigFacadeId()));
								try {
									ReviewApplication.instance().getDB().updateInventory(e.inv);
								} catch (SQLiteException err) {
									Log.e(TAG, err.getMessage());
								}
							}
							m_responder.updateInventory(e.inv, e.count);
							break;
					}
				}
				
				
				m_responder.ok();
				
			}
			
			dismiss();
			
		}
		
	};

	View.OnClickListener cancelClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if (m_responder != null) {
				m_responder.cancel();
			}
			
			dismiss();
			
		}
		
	};	

	View.OnClickListener createClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			// Builds a new inventory named by the current search text and tied to this review's
			// facade.
			RefDBHelper.Inventory i = new RefDBHelper.Inventory();
			i.name = m_txtSearch.getText().toString();
			i.facades.add(ReviewApplication.instance().getDB().getFacade(m_reviewFacade.getOrigFacadeId()));

			String toastMessage = m_context.getResources().getString(R.string.strSaveOK);
			int toastLength = Toast.LENGTH_SHORT;
			boolean ok = false;
			try {
				
				ok = ReviewApplication.instance().getDB().insertInventory(i);
				if (ok) {
					Entry entry = new Entry();
					entry.inv = i;
					entry.count = 0;
					entry.status = Entry.STATUS_INITIAL;
					entry.restricted = false;
					// The new entry starts at count 0 and INITIAL, so it is only sent on OK if the
					// user then adds to it.
					m_allInventory.put(i.id, entry);
				}
				
			} catch (DBException err) {
				Log.e(TAG, err.getMessage());
				toastMessage = err.getMessage();
				toastLength = Toast.LENGTH_LONG;
			} catch (SQLiteException err) {
				Log.e(TAG, err.getMessage());
				toastMessage = err.getMessage();
				toastLength = Toast.LENGTH_LONG;
			}
			
			// Whenever insertInventory did not return true, including after an exception, the
			// toast text becomes strSaveFail; after an exception the longer duration set in the
			// catch is kept.
			if (ok==false) {
				toastMessage = m_context.getResources().getString(R.string.strSaveFail);
			}
			else {
				// Rerunning the search makes the new entry appear in the filtered rows.
				applySearch();
			}
			
			Toast toast = Toast.makeText(v.getContext(), toastMessage, toastLength);
			toast.show();
			
		}
		
	};	
	
	/**
	 * Uses String.compareTo, which is case-sensitive, so "Zed" sorts before "apple".
	 */
	private static class EntrySortByName implements Comparator<Entry> {

		@Override
		public int compare(Entry lhs, Entry rhs) {
			return lhs.inv.name.compareTo(rhs.inv.name);
		}
		
	}
	
	/**
	 * status runs INITIAL (not selected), EXISTS (selected when the dialog opened, unchanged),
	 * INSERTED (newly added), UPDATED (selected before, count changed) and DELETED (selected
	 * before, count now zero); restricted marks inventory not tied to the current facade.
	 */
	private class Entry {
		public static final int STATUS_INITIAL = 1;
		public static final int STATUS_DELETED = 2;
		public static final int STATUS_UPDATED = 3;
		public static final int STATUS_INSERTED = 4;
		public static final int STATUS_EXISTS = 5;
		Inventory inv;
		int count;
		int status;
		boolean restricted;
	}
	
	private void applySearch() {
		
		// The visible list is rebuilt from scratch on every search.
		m_inventory.clear();
		
		boolean foundOne = false;
		try {
			// With no search text, every entry is shown except restricted ones with a zero count.
			if (m_txtSearch.getText().toString().equals(""))  {
				foundOne = true;
				for (Entry e:m_allInventory.values()) {
					if (e.restricted && e.count <=0) continue;
					m_inventory.add(e);
				}
			} else {
				// The search text is a case-insensitive regular expression and find() accepts a
				// match anywhere in the name. Entries with a count above zero stay visible even
				// when unmatched: searching "bolt" keeps "Anchor Bolt" and also an unmatched item
				// with count 2.
				Pattern filter = Pattern.compile(m_txtSearch.getText().toString(), Pattern.CASE_INSENSITIVE);
				Matcher m = filter.matcher("");
				
				for (Entry i:m_allInventory.values()) {
					m.reset(i.inv.name);
					boolean found = m.find();
					if (i.count <=0 && !found) continue;
					
					m_inventory.add(i);
					if (found) foundOne = true;
				}
				
			}
		} catch (PatternSyntaxException pse) {
			// compile throws before any entry is added, so a bad pattern leaves the list empty,
			// and because foundOne stays false the create button is also offered.
			Log.e(TAG, "Pattern: " + pse.getPattern() + " Error: " + pse.getMessage());
			String toastMessage = m_context.getResources().getString(R.string.strPatternFailure);
			Toast toast = Toast.makeText(m_context, toastMessage, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
				
		// Entries kept only for their count do not set foundOne, so the create button appears
		// whenever no name matched non-empty text.
		if (foundOne == false && m_txtSearch.getText().toString().equals("") == false) {
			
			m_btnCreate.setText(m_context.getResources().getText(R.string.strCreateInventory) + " - " + m_txtSearch.getText().toString());
			m_btnCreate.setVisibility(View.VISIBLE);
			String toastMessage = m_context.getResources().getString(R.string.strNoInventoryCreate);
			Toast toast = Toast.makeText(m_context, toastMessage, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			
		} else {
			m_btnCreate.setVisibility(View.GONE);
		}
		
		Collections.sort(m_inventory, new EntrySortByName());

		loadInventory();
		
	}
	
	private View.OnClickListener onAdd = new View.OnClickListener() {
		
		public void onClick(View v) {
		
			Integer inventoryId = (Integer)v.getTag();
			
			Entry entry = m_allInventory.get(inventoryId);
			if (entry == null) {
				Toast toast = Toast.makeText(
						m_context, 
						m_context.getResources().getString(R.string.strFailedRowHandle), 
						Toast.LENGTH_SHORT);
				
				toast.show();
			}
			else {
				// With the maximum at 99, a count of 98 becomes 99, and the next press only shows
				// the limit toast.
				if (entry.count < m_maxInventory) {
					entry.count = entry.count + 1;
					ViewParent parent = v.getParent();
					
					// INITIAL becomes INSERTED, while DELETED and EXISTS become UPDATED because
					// the item was already selected; INSERTED and UPDATED keep their status.
					switch (entry.status) {
					case Entry.STATUS_INITIAL:
						entry.status = Entry.STATUS_INSERTED;
						break;
					case Entry.STATUS_DELETED:
						entry.status = Entry.STATUS_UPDATED;
						break;
					case Entry.STATUS_EXISTS:
						entry.status = Entry.STATUS_UPDATED;
						break;
					}

					
					// Only the count label in the button's parent row is updated, so the list is
					// not rebuilt; if no label is found there, the new count is stored but not
					// shown.
					if (parent instanceof View) {
						View parentRow = (View)parent;
						TextView lblCount = (TextView)parentRow.findViewById(R.id.lblCount);
						
						if (lblCount != null) {
							lblCount.setText(Integer.toString(entry.count));
							parentRow.refreshDrawableState();
						}
					}
				} else {
					
					Toast toast = Toast.makeText(
							m_context, 
							m_context.getResources().getString(R.string.strMaxInventoryAllowed), 
							Toast.LENGTH_SHORT);
					
					toast.show();
					
				}
				
			}
			
		}
		
	};
			
	private View.OnClickListener onRemove = new View.OnClickListener() {
		
		public void onClick(View v) {

			Integer inventoryId = (Integer)v.getTag();
			
			Entry entry = m_allInventory.get(inventoryId);
			if (entry == null) {
				Toast toast = Toast.makeText(
						m_context, 
						m_context.getResources().getString(R.string.strFailedRowHandle), 
						Toast.LENGTH_SHORT);
				
				toast.show();
			}
			else {
				
				// Pressing remove at zero changes nothing.
				if (entry.count > 0) {
					entry.count = entry.count - 1;
					switch (entry.status) {
					case Entry.STATUS_DELETED:
						// DO NOTHING
						break;
					case Entry.STATUS_INITIAL:
						// DO NOTHING
						break;
					// A previously selected item with 2 goes to UPDATED at 1 and to DELETED at 0,
					// and OK then calls deleteInventory.
					case Entry.STATUS_EXISTS:
					case Entry.STATUS_UPDATED:
						if (entry.count > 0)
							entry.status = Entry.STATUS_UPDATED;
						else
							entry.status = Entry.STATUS_DELETED;
						break;
					// A newly added item brought back to zero returns to INITIAL, so OK sends
					// nothing for it.
					case Entry.STATUS_INSERTED:
						if (entry.count == 0)
							entry.status = Entry.STATUS_INITIAL;
						
						break;
						
					}
						

					ViewParent parent = v.getParent();
					if (parent instanceof View) {
						
						View parentRow = (View)parent;
						TextView lblCount = (TextView)parentRow.findViewById(R.id.lblCount);
						
						if (lblCount != null) {
							lblCount.setText(Integer.toString(entry.count));
							parentRow.refreshDrawableState();
						}
					}
				}
				
				
			}
			
		}
		
	};
	
	private void loadInventoryOnStartup() {

		m_allInventory = new HashMap<Integer,Entry>();

		// SHOW ALL INVENTORY (TIED TO THE CURRENT FACADE)
		RefDBHelper.Facade f = ReviewApplication.instance().getDB().getFacade(m_reviewFacade.getOrigFacadeId());
		List<Inventory> theseInv = ReviewApplication.instance().getDB().getInventoryByFacade(f);
		for (Inventory i:theseInv) {
			Entry entry = new Entry();
			entry.inv = i;
			entry.count = 0;
			entry.status = Entry.STATUS_INITIAL;
			entry.restricted = false;
			m_allInventory.put(i.id, entry);
		}

		// ALSO ADD RESTRICTED ONES TO SELECTION
		List<Inventory> allInv = ReviewApplication.instance().getDB().getAllInventory();
		for (Inventory i:allInv) {
			Entry entry = m_allInventory.get(i.id);
			if (entry == null) {
				entry = new Entry();
				entry.inv = i;
				entry.count = 0;
				entry.status = Entry.STATUS_INITIAL;
				entry.restricted = true;
				m_allInventory.put(i.id, entry);
			}
		}
				
		// GET SELECTED INVENTORY
		m_reviewInventory = m_responder.getSelectedInventory();

		// MARK SELECTED INVENTORY WITH ITS QUANTITY
		for (ReviewInventory ri:m_reviewInventory) {
			
			// A selection missing from both lists is fetched by id. If the database has no such
			// inventory, a placeholder is built from the review's id and name and tied to the
			// facade when the facade was found.
			Entry entry = m_allInventory.get(ri.getOrigInventoryId());
			if (entry == null) {
			
				entry = new Entry();
				entry.inv = ReviewApplication.instance().getDB().getInventory(ri.getOrigInventoryId());
				if (entry.inv == null) {
					entry.inv = new Inventory();
					entry.inv.id = ri.getOrigInventoryId();
					entry.inv.name = ri.getName();
					entry.inv.facades = new ArrayList<Facade>();
					if (f!=null) entry.inv.facades.add(f);
				}
				m_allInventory.put(entry.inv.id, entry);
			}
			
			// EXISTS with the saved quantity means OK sends nothing for this item unless its count
			// is changed.
			entry.status = Entry.STATUS_EXISTS;
			entry.count = ri.getQuantity();
		}
		
		// Must be created before applySearch clears it and before InventoryAdapter wraps it.
		m_inventory = new ArrayList<Entry>();
		
		applySearch();
		
		Toast toast = Toast.makeText(m_context, m_context.getResources().getString(R.string.strFilterHintText), Toast.LENGTH_SHORT);
		toast.show();
		
	}
	
	private void loadInventory() {

		// A fresh adapter over the same m_inventory list is set after every search, and the empty
		// label shows when no rows passed.
		InventoryAdapter ia = new InventoryAdapter(m_context, R.layout.rowwithcount);
		m_lstInventory.setAdapter(ia);
		m_empty.setVisibility(m_inventory.size()>0 ? View.GONE : View.VISIBLE);
		// HIDE KEYBOARD AFTER SEARCH
		InputMethodManager imm = (InputMethodManager)m_context.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_txtSearch.getWindowToken(), 0);
		
	}
	
	class InventoryAdapter extends ArrayAdapter<Entry> {

		public InventoryAdapter(Context context, int textViewResourceId) {
			// The adapter is backed by m_inventory itself, which getView also reads by position.
			super(context, textViewResourceId, m_inventory);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows may be recycled, so the listeners and the id tags are set again on every call
			// and always point at the entry now shown.
			View v = convertView;
			if (v==null) {
				// INFLATE TEMPLATE USING THE CONTEXT'S INFLATER
				LayoutInflater vi = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.rowwithcount, null);
			}
			
			// POPULATE DATA
			
			Entry inventory = m_inventory.get(position);
			
			if (inventory != null) {
				
				TextView txtName = (TextView)v.findViewById(R.id.lblName);
				TextView txtCount = (TextView)v.findViewById(R.id.lblCount);
				if (txtName != null) txtName.setText(inventory.inv.name);
				if (txtCount != null) txtCount.setText(Integer.toString(inventory.count));
				ImageView imgAdd = (ImageView)v.findViewById(R.id.imgAdd);
				ImageView imgRemove = (ImageView)v.findViewById(R.id.imgRemove);
				imgAdd.setOnClickListener(onAdd);
				imgRemove.setOnClickListener(onRemove);
				// onAdd and onRemove read this id to find the entry in m_allInventory.
				imgAdd.setTag(new Integer(inventory.inv.id));
				imgRemove.setTag(new Integer(inventory.inv.id));
			}
			
			return v;
				
		}
	
	}

	public interface Response {
		
		public void ok();
		public void cancel();
		public void addInventory(Inventory inv, int count);
		public void updateInventory(Inventory inv, int count);
		public void deleteInventory(Inventory inv);
		public List<ReviewInventory> getSelectedInventory();
		
	}
	
}
