/*
 * A compound view showing a title label and a spinner whose entries come from an OID's command
 * actions. setSelect(OID) fills the spinner and preselects the entry whose data equals the bound
 * OID's current value. The _updateByCode flag swallows the selection callback that this
 * programmatic selection triggers, so only other selections reach the listener given to
 * setOnItemSelectedListener. Tag and enabled state are forwarded to the spinner, and the
 * background colour to the inner layout.
 */
package com.tortenex.ehomeV2.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.interfaces.IEHomeV2UI;
import com.tortenex.service.node.property.OID;

public class UIComboItem extends RelativeLayout implements IEHomeV2UI
{
	private static StkLog Log		= new StkLog(UIComboItem.class.getSimpleName());

	private UITools _uiTools		= null;
	private Context _context		= null;
	private String[] _array			= null;
	private Spinner _spinner		= null;
	private ViewGroup _layout		= null;
	private UILabel _lblTitle		= null;
	/**
	 * Set just before a programmatic setSelection. The next onItemSelected clears it and skips the
	 * outer listener.
	 */
	private boolean _updateByCode	= false;
	private AdapterView.OnItemSelectedListener _selectedListener	= null;

	public UIComboItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);

		// Reads the title from index 0 of the UIComboItem styleable. The finally block recycles
		// the array even when setting the text fails.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.UIComboItem);
		try
		{
			String title = typedArray.getString(0);
			_lblTitle.setDisplayText(title);
		}
		catch (Exception e)
		{
			Log.e(e);
		}
		finally
		{
			typedArray.recycle();
		}
	}

	public UIComboItem(Context context)
	{
		super(context);
		initView(context);
	}

	private void initView(Context context)
	{
		_context	= context;
		_uiTools	= new UITools(getContext(), true);
		LayoutInflater.from(context).inflate(R.layout.ib_combo_item, this, true);

		_layout		= (ViewGroup)findViewById(R.id.layout);
		_lblTitle	= (UILabel) findViewById(R.id.title);

		_spinner = (Spinner) findViewById(R.id.cbo);
		_spinner.setAdapter(null);
		_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// ignore the callback caused by a selection made from code
				if(_updateByCode)
				{
					_updateByCode = false;
					return;
				}

				if(_selectedListener != null)
				{
					_selectedListener.onItemSelected(parent, view, position, id);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				if(_selectedListener != null)
				{
					_selectedListener.onNothingSelected(parent);
				}
			}
		});
	}

	public void setTitle(String value)
	{
		_lblTitle.setDisplayText(value);
	}

	public void setTitle(int id)
	{
		_lblTitle.setDisplayText(_context.getString(id));
	}

	public void setSelect(OID oid)
	{
		// With no command actions the spinner is emptied, but _array keeps its previous contents.
		if(oid.cmdActionArray == null)
		{
			_spinner.setAdapter(null);
		}
		else
		{
			String value		= oid.getBindingOID().getValue();
			int selectedIndex	= -1;
			_array = new String[oid.cmdActionArray.length];
			for(int i=0; i<_array.length; i++)
			{
				_array[i] = oid.cmdActionArray[i].toString();
				// If several actions match the value, the last one is selected, because the loop
				// does not break.
				if(oid.cmdActionArray[i].data.compareTo(value) == 0)
				{
					selectedIndex = i;
				}
			}
			ArrayAdapter<String> adp = new ArrayAdapter<String>(_context, android.R.layout.simple_spinner_item, _array);
			adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			_spinner.setAdapter(adp);
			_spinner.setTag(oid);
			if(selectedIndex != -1)
			{
				_updateByCode = true;
				_spinner.setSelection(selectedIndex);
			}
		}
	}

	public void setSelect(String text)
	{
		int selectedIndex = -1;
		// Needs _array to have been filled by setSelect(OID) first. The text must match an entry
		// exactly.
		for(int i=0; i<_array.length; i++)
		{
			if(_array[i].compareTo(text) == 0)
			{
				selectedIndex = i;
				break;
			}
		}
		if(selectedIndex != -1)
		{
			// Unlike setSelect(OID), this does not set _updateByCode, so the resulting callback
			// reaches the outer listener.
			_spinner.setSelection(selectedIndex);
		}
	}

	public boolean IsSelect(String text)
	{
		// Compares the label at the spinner's current position with text.
		return _array[_spinner.getSelectedItemPosition()].compareTo(text) == 0;
	}

	@Override
	public void setBackgroundColor(int color)
	{
		_layout.setBackgroundColor(color);
	}

	@Override
	public void loadBitmap()
	{
	}

	@Override
	public void releaseBitmap()
	{
	}

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener)
	{
		_selectedListener = listener;
	}

	public String getSelectedItem()
	{
		return _spinner.getSelectedItem().toString();
	}

	/**
	 * The tag is stored on the spinner, so a later setSelect(OID) replaces any tag set here.
	 */
	@Override
	public void setTag(Object object)
	{
		_spinner.setTag(object);
	}

	@Override
	public Object getTag()
	{
		return _spinner.getTag();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		_spinner.setEnabled(enabled);
	}
}
