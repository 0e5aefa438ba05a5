/*
 * Lets the user tick any number of entries that a Response supplies. The title and optional
 * description come from the responder in setReferences, and the items come from it in load. Select
 * passes each checked entry, in list order, to add() and then calls ok() once. Cancel calls
 * cancel(). Both close the dialog.
 */
package com.caltator.reviewwizard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.caltator.reviewwizard.app.ReviewApplication;

import java.util.ArrayList;
import java.util.List;

public class MultipleSelectDialog extends Dialog
{
  public static interface Response
  {
    public String getTitle();
    public String getDescription();
    public List<Entry> getItems();
    public void add(Entry item);
    public void ok();
    public void cancel();
  }

  /**
   * The list rows show value, because ArrayAdapter displays each item's toString().
   */
  public static class Entry
  {
    int id;
    String value;
    public String toString() { return value; }
  }
  
  
  Button m_btnSelect;
  Button m_btnCancel;
  
  Context m_context;
  ListView m_lst;
  List<Entry> m_lstItems;
  Response m_responder;
  
  
  View.OnClickListener selectClicked = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      // Without a responder, Select only closes the dialog.
      if(m_responder != null)
      {
        // Every position is tested; with nothing checked, ok() is still called, with no add()
        // calls before it.
        int count = m_lst.getAdapter().getCount();
        for(int i=0; i<count; i++)
        {
          if( m_lst.isItemChecked(i) )
            m_responder.add( (Entry)m_lst.getItemAtPosition(i) );
        }
        m_responder.ok();
      }
      MultipleSelectDialog.this.dismiss();
    }
  };
  
  View.OnClickListener cancelClicked = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      if(m_responder != null)
        m_responder.cancel();
      MultipleSelectDialog.this.dismiss();
    }
  };
  

  public MultipleSelectDialog(Context context, Response responder, ReviewApplication app) 
  {
    super(context);
    m_responder = responder;
    m_context = context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.selectitem);
    setReferences();
    load();
  }
  
  private void setReferences()
  {
    m_btnSelect = (Button)findViewById(R.id.btnSelect);
    m_btnSelect.setOnClickListener(selectClicked);
    m_btnCancel = (Button)findViewById(R.id.btnCancel);
    m_btnCancel.setOnClickListener(cancelClicked);
    m_lst = (ListView)findViewById(R.id.lstItems);
    // Multiple-choice mode tracks a check state per row, which isItemChecked reads. Rows that
    // cannot take focus let the list itself receive the taps.
    m_lst.setItemsCanFocus(false);
    m_lst.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

    setTitle( m_responder.getTitle() );
    TextView descr = (TextView)findViewById(R.id.lblDescription);
    // A null description leaves the label with its layout text.
    if( m_responder.getDescription() != null )
      descr.setText( m_responder.getDescription() );
  }
  
  private void load()
  {
    m_lstItems = m_responder.getItems();
    ArrayList<Entry> selected = new ArrayList<Entry>(m_lstItems);

    ArrayAdapter<Entry> adapter = 
        new ArrayAdapter<Entry>(m_context, R.layout.simple_list_item_multiple_choice, m_lstItems);

    m_lst.setAdapter(adapter);
  }

}
