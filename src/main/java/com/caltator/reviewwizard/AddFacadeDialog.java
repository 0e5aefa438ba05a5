/*
 * Lets the user pick how many of each facade of a report type to add to a review, from a list
 * whose rows show a running count with add and remove images. loadFacades sorts a copy of the
 * report type's facades and builds two lists in that same order: counts chosen in this dialog, all
 * starting at zero, and counts already in the review, taken from the responder. onAdd and onRemove
 * get the row position from the clicked image's tag and change the chosen count; onAdd refuses
 * once chosen plus existing reaches the limit, or a second summary facade. OK passes each positive
 * count to addFacade and then calls ok(), cancel calls cancel(), and both dismiss the dialog.
 */
package com.caltator.reviewwizard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.ReviewApplication;
import com.caltator.reviewwizard.app.ReviewConfig;
import com.caltator.reviewwizard.app.ReviewFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddFacadeDialog extends Dialog
{
    Context m_context;
    ViewFeatures.FeatureAdapter m_featureAdapter;
    Response  m_responder;
    ReviewApplication m_app;
    RefDBHelper.ReportType m_reportType;

    /**
     * Sorted copy of the report type's facades that also backs the adapter, so index i in every
     * per-facade list means list row i.
     */
    List<RefDBHelper.Facade> m_facades;
    /**
     * Instances of each facade chosen in this dialog, indexed like m_facades.
     */
    List<Integer> m_facadeCounts;
    ListView m_lstFacades;
    Button m_btnOK;
    Button m_btnCancel;
    /**
     * Upper limit on chosen plus existing instances of one facade: MAX_FACADE_SIZE unless the
     * configuration supplies maximum_facades.
     */
    private int m_maxFacades;

    // Count total number of times that a facade already exists in the
    // review. This is used to refuse further additions once the maximum
    // instances of the given facade has been reached.
    List<ReviewFacade> m_reviewFacades;
    /**
     * Per-row count of review facades whose original facade id matches the facade in that row;
     * filled once in loadFacades and not changed by the add or remove clicks.
     */
    List<Integer> m_existingFacadeCounts;

    /**
     * Fallback limit when the configuration has no maximum_facades entry.
     */
    private static final int MAX_FACADE_SIZE = 9;

    /**
     * Callback for when the user indicates that they want to accept
     * the new request
     */
    View.OnClickListener okClicked = new View.OnClickListener() {
            public void onClick(View v) {
                if (m_responder != null) {
                    int position = 0;

                    // Walks the counts in list order, so position tracks the row; counts [0,2,1]
                    // call addFacade with row 1 and 2, then with row 2 and 1.
                    for (Integer i : m_facadeCounts) {
                        if (i > 0) {
                            RefDBHelper.Facade f = (RefDBHelper.Facade) m_lstFacades.getItemAtPosition(position);
                            m_responder.addFacade(f, i);
                        }
                            
                        position++;
                    }

                    // Called only after every addFacade call, so the responder sees the full set
                    // before ok().
                    m_responder.ok();
                }
                // The dialog closes even when there is no responder.
                dismiss();
            }
        };

    /**
     * Callback for when the user indicates they do not wish to
     * proceed with the dialog
     */
    View.OnClickListener cancelClicked = new View.OnClickListener() {
            public void onClick(View v) {
                if (m_responder != null) {
                    m_responder.cancel();
                }
                dismiss();
            }
        };

    private View.OnClickListener onAdd = new View.OnClickListener() {
            public void onClick(View v) {
                // The tag is the row position written by getView, so recycled rows still report
                // the right facade.
                Integer pos =  (Integer) v.getTag();
                Integer currCount = m_facadeCounts.get(pos);
                Integer existingCount = m_existingFacadeCounts.get(pos);

                RefDBHelper.Facade f = (RefDBHelper.Facade) m_lstFacades.getItemAtPosition(pos);

                // Type 1 is a summary facade, of which only one is allowed
                if ((f.type == 1) && (currCount+existingCount) > 0) {
                    Toast toast = Toast.makeText(m_context, m_context.getResources().getString(R.string.strOnlyOneSummary), Toast.LENGTH_LONG);
                    toast.show();
                }
                else if ((currCount + existingCount) < m_maxFacades) {
                    currCount = currCount + 1;
                    m_facadeCounts.set(pos, currCount);

                    // The count label is looked up in the clicked image's parent row; if the
                    // parent is not a View only the stored count changes, and getView shows it on
                    // the next redraw.
                    ViewParent viewParent = v.getParent();

                    if (viewParent instanceof View) {                            
                        View parent = (View) viewParent;
                        
                        TextView lblCount = (TextView) parent.findViewById(R.id.lblCount);

                        if (lblCount != null) {
                            lblCount.setText(Integer.toString(currCount));
                            parent.refreshDrawableState();
                        }
                    }
                }
                else {
                    Toast toast = Toast.makeText(m_context, m_context.getResources().getString(R.string.strMaxFacadeAllowed), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        };

    private View.OnClickListener onRemove = new View.OnClickListener() {
            public void onClick(View v) {
                Integer pos =  (Integer) v.getTag();
                Integer currCount = m_facadeCounts.get(pos);

                // Counts stop at zero, and only this dialog's own additions can be removed, never
                // facades already in the review.
                if (currCount > 0) { 
                    currCount = currCount - 1;
                    m_facadeCounts.set(pos, currCount);

                    ViewParent viewParent = v.getParent();

                    if (viewParent instanceof View) {                            
                        View parent = (View) v.getParent();
                        
                        TextView lblCount = (TextView) parent.findViewById(R.id.lblCount);
                        if (lblCount != null) {
                            lblCount.setText(Integer.toString(currCount));
                            parent.refreshDrawableState();
                        }
                    }
                }
            }
        };

    /**
     * Implemented by the dialog's caller, which both supplies the existing review facades and
     * receives the chosen ones.
     */
    public interface Response {
        /**
         * Provide callback method when OK is pressed
         */
        public void ok();

        /**
         * Provide callback method when cancel is pressed
         */
        public void cancel();

        /**
         * Add a new facade to the review. The number of
         * facades to add is contained in the second variable
         */
        public void addFacade(RefDBHelper.Facade f, int howMany);

        /**
         * This will return the facades that already
         * exist in the review
         */
        public List<ReviewFacade> getSelectedFacades();
    }

    /**
     * Only stores its arguments; views and lists are built later in onCreate.
     */
    public AddFacadeDialog(Context context, Response response, ReviewApplication app, RefDBHelper.ReportType rt) {
        super(context);
        m_responder = response;
        m_context = context;
        m_app = app;
        m_reportType = rt;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectitem);
        // Must run before loadFacades, which sets its adapter on the list view found here.
        setReferences();
        loadFacades();
    }

    private void setReferences() {
        setTitle(m_context.getResources().getString(R.string.strSelectFacades));
        m_btnOK = (Button) findViewById(R.id.btnSelect);
        m_btnOK.setOnClickListener(okClicked);
        m_btnCancel = (Button) findViewById(R.id.btnCancel);
        m_btnCancel.setOnClickListener(cancelClicked);
        m_lstFacades = (ListView) findViewById(R.id.lstItems);
        m_maxFacades = MAX_FACADE_SIZE;
        // getInteger throws EntryNotFound when the key is absent, which leaves MAX_FACADE_SIZE in
        // place.
        try {
            ReviewConfig config = ReviewApplication.instance().getDB().getConfig();
            m_maxFacades = config.getInteger("maximum_facades");
        }
        catch (ReviewConfig.EntryNotFound e) {
            // Not a fatal error
        }
    }

    private void loadFacades() {
        // Copying first keeps the sort from reordering the report type's own facade list.
        m_facades = new ArrayList<RefDBHelper.Facade>(m_reportType.facades);
        Collections.sort(m_facades, new RefDBHelper.FacadeSortBySeq());
        FacadeAdapter adapter = new FacadeAdapter(m_context, R.layout.rowwithcount);
        m_lstFacades.setAdapter(adapter);
        m_facadeCounts = new ArrayList<Integer>();
        m_existingFacadeCounts = new ArrayList<Integer>();

        // Both count lists get exactly one zero per facade so any row position is a valid index.
        for (int i = 0; i < m_facades.size(); i++) {
            m_facadeCounts.add(0);
            m_existingFacadeCounts.add(0);
        }

        m_reviewFacades = m_responder.getSelectedFacades();

        // Each review facade adds one at every row whose facade id equals its original facade id;
        // two review facades made from the facade in row 1 give existing counts [0,2,...].
        for (ReviewFacade rf: m_reviewFacades) {
            int pos = 0;

            for (RefDBHelper.Facade f: m_facades) {
                if (f.id == rf.getOrigFacadeId()) {
                    Integer count = m_existingFacadeCounts.get(pos);
                    count = count + 1;
                    m_existingFacadeCounts.set(pos, count);
                }
                pos++;
            }
        }
    }

    /**
     *  Custom array adapter showing each facade with its
     *  selected count and add/remove buttons
     */
    class FacadeAdapter extends ArrayAdapter<RefDBHelper.Facade> {

        public FacadeAdapter(Context context, int txtResourceId) {
            super(context, txtResourceId, m_facades);
        }

        /**
         * A recycled convertView keeps old text, typeface, listeners and tags, so each is set
         * again for the current position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.rowwithcount, null);
            }
            
            
            RefDBHelper.Facade facade = m_facades.get(position);
            
            if (facade != null) {
                TextView txtId = (TextView) v.findViewById(R.id.lblId);
                TextView txtName = (TextView) v.findViewById(R.id.lblName);
                TextView txtCount = (TextView) v.findViewById(R.id.lblCount);

                if (txtId != null) {
                    txtId.setText(Integer.toString(facade.id));
                }

                if (txtName != null) {
                    txtName.setText(facade.name);

                    // Summary facades (type 1) are shown bold; the normal typeface is set
                    // explicitly so a recycled bold row does not stay bold.
                    if (facade.type == 1) {
                        txtName.setTypeface(null, Typeface.BOLD);
                    }
                    else {
                        txtName.setTypeface(null, Typeface.NORMAL);
                    }
                }

                if (txtCount != null) {
                    txtCount.setText(Integer.toString(m_facadeCounts.get(position)));
                }

                ImageView imgAdd = (ImageView) v.findViewById(R.id.imgAdd);
                ImageView imgRemove = (ImageView) v.findViewById(R.id.imgRemove);
                imgAdd.setOnClickListener(onAdd);
                imgRemove.setOnClickListener(onRemove);
                // The position tag is what onAdd and onRemove use to index the count lists.
                imgAdd.setTag(new Integer(position));
                imgRemove.setTag(new Integer(position));
    
            }       
            
            return v;
        }
    }
}
