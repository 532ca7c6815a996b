/*
 * Binds five storage image buttons to in-memory parameter slots and writes those slots to
 * SharedPreferences. A tap copies a slot into Parameter and into the activity's loop and gold-code
 * buttons. A long tap deletes an occupied slot or snapshots Parameter's current values into an
 * empty one. Slots live in a static map keyed by "SavedParams" plus the view id, which is also the
 * prefix of every preference key for that slot. Stored slots appear only after loadFromStorage or
 * loadAllFromStorage fills the map, and changes reach storage only through saveToStorage or
 * saveAllToStorage.
 */
package de.syralio.assist.chirper.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import de.syralio.assist.chirper.MainActivity;
import de.syralio.assist.chirper.R;

import java.util.HashMap;

public class ButtonController {

  private MainActivity activity;
  /**
   * Source of the values that onSave snapshots, and target of the values that onLoad pushes back.
   */
  private Parameter parameter;

  /**
   * Created lazily and shared by all five buttons; each button is told apart by its view id.
   */
  View.OnClickListener clickListener;
  View.OnLongClickListener longClickListener;

  // preference key prefixes of the storage buttons, built from the button ids
  protected static String[] savedParamNames = new String[]{"SavedParams" + R.id.storage1, "SavedParams" + R.id.storage2,
    "SavedParams" + R.id.storage3, "SavedParams" + R.id.storage4, "SavedParams" + R.id.storage5};


  /**
   * Static, so slots are shared by every instance and outlive any one controller. Absence of a key
   * means the slot is empty.
   */
  private static HashMap<String, Params> savedParams = new HashMap<>(5);

  /**
   * A slot counts as stored only if its isLoopEnabled key exists. Other missing keys fall back to
   * "0.0" or "0". As a side effect the slot is put into savedParams, replacing any entry with that
   * prefix. Returns null, leaving the map untouched, when the slot is absent. Example: prefix
   * "SavedParams"+id reads key "SavedParams"+id+"length".
   */
  protected static Params loadParams(SharedPreferences pref, String varNamePrefix)
  {
    if (pref.contains(varNamePrefix + "isLoopEnabled"))
    {
      Params params = new Params();
      params.isLoopEnabled = pref.getBoolean(varNamePrefix + "isLoopEnabled", false);
      params.isGcEnabled = pref.getBoolean(varNamePrefix + "isGcEnabled", false);
      params.length = pref.getString(varNamePrefix + "length", "" + 0.0);
      params.freqBegin = pref.getString(varNamePrefix + "freqBegin", "" + 0.0);
      params.freqEnd = pref.getString(varNamePrefix + "freqEnd", "" + 0.0);
      params.interval = pref.getString(varNamePrefix + "interval", "" + 0.0);
      params.gcFreq = pref.getString(varNamePrefix + "gcFreq", "" + 0.0);
      params.phasePerBit = pref.getString(varNamePrefix + "phasePerBit", "" + 0);
      params.phaseIntermediate = pref.getString(varNamePrefix + "phaseIntermediate", "" + 0);
      params.offset = pref.getString(varNamePrefix + "offset", "" + 0.0);
      params.gcIndex = pref.getString(varNamePrefix + "gcIndex", "" + 0);
      savedParams.put(varNamePrefix, params);

      return params;
    }

    return null;
  }

  /**
   * Stages eleven values into the editor without committing them; the caller must apply the
   * editor.
   */
  protected static void saveParams(SharedPreferences.Editor edit, String varNamePrefix, Params params)
  {
    edit.putBoolean(varNamePrefix + "isLoopEnabled", params.isLoopEnabled);
    edit.putBoolean(varNamePrefix + "isGcEnabled", params.isGcEnabled);
    edit.putString(varNamePrefix + "length", params.length);
    edit.putString(varNamePrefix + "freqBegin", params.freqBegin);
    edit.putString(varNamePrefix + "freqEnd", params.freqEnd);
    edit.putString(varNamePrefix + "interval", params.interval);
    edit.putString(varNamePrefix + "gcFreq", params.gcFreq);
    edit.putString(varNamePrefix + "phasePerBit", params.phasePerBit);
    edit.putString(varNamePrefix + "phaseIntermediate", params.phaseIntermediate);
    edit.putString(varNamePrefix + "offset", params.offset);
    edit.putString(varNamePrefix + "gcIndex", params.gcIndex);
  }

  /**
   * Buttons missing from the layout are skipped. No slots are loaded here, so taps report an empty
   * slot until the map is filled.
   */
  public ButtonController(MainActivity activity, Parameter parameter)
  {


    this.parameter = parameter;
    this.activity = activity;
    ImageButton btn = (ImageButton) activity.findViewById(R.id.storage1);
    if (btn != null)
    {
      btn.setOnClickListener(getOnclickListener());
      btn.setOnLongClickListener(getOnLongClickListener());
    }

    btn = (ImageButton) activity.findViewById(R.id.storage2);
    if (btn != null)
    {
      btn.setOnClickListener(getOnclickListener());
      btn.setOnLongClickListener(getOnLongClickListener());
    }

    btn = (ImageButton) activity.findViewById(R.id.storage3);
    if (btn != null)
    {
      btn.setOnClickListener(getOnclickListener());
      btn.setOnLongClickListener(getOnLongClickListener());
    }


    btn = (ImageButton) activity.findViewById(R.id.storage4);
    if (btn != null)
    {
      btn.setOnClickListener(getOnclickListener());
      btn.setOnLongClickListener(getOnLongClickListener());
    }


    btn = (ImageButton) activity.findViewById(R.id.storage5);
    if (btn != null)
    {
      btn.setOnClickListener(getOnclickListener());
      btn.setOnLongClickListener(getOnLongClickListener());
    }
  }


  /**
   * Returning true marks the long click as consumed.
   */
  private View.OnLongClickListener getOnLongClickListener()
  {
    if (longClickListener == null)
    {
      longClickListener = new View.OnLongClickListener()
      {
        @Override
        public boolean onLongClick(View v)
        {
          // Rebuilds the same prefix used in savedParamNames, unless CONFIG_NAMES has replaced
          // that list.
          String name = "SavedParams" + v.getId();
          longClicked(name);
          return true;
        }
      };
    }
    return longClickListener;
  }

  private View.OnClickListener getOnclickListener()
  {
    if (clickListener == null)
    {
      clickListener = new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          String name = "SavedParams" + v.getId();
          onLoad(name, activity);
        }
      };
    }
    return clickListener;
  }

  /**
   * Toggles the slot: a long tap on an occupied slot clears it, and one on an empty slot fills it.
   */
  private void longClicked(String varNamePrefix)
  {
    if (savedParams.containsKey(varNamePrefix))
      onDelete(varNamePrefix,activity);
    else
      onSave(varNamePrefix,activity);
  }

  /**
   * Writes the slots present in memory. A cleared slot loses its isLoopEnabled key, so it is not
   * loaded again.
   */
  private void saveToStorage(SharedPreferences.Editor pref)
  {
    for (String key : savedParams.keySet())
    {
      saveParams(pref, key, savedParams.get(key));
    }
    // Only the isLoopEnabled key is removed; the other keys stay but are ignored, because
    // loadParams checks only this key. Prefixes outside savedParamNames are never cleared.
    for (String key : savedParamNames)
    {
      if (!savedParams.containsKey(key))
        pref.remove(key + "isLoopEnabled");
    }
  }

  private void sendToast(String text, MainActivity a)
  {
    Toast toast = Toast.makeText(a, text, Toast.LENGTH_SHORT);
    toast.show();
  }

  /**
   * CONFIG_NAMES holds prefixes joined by ";". When present, it replaces the default prefix list
   * before loading; otherwise the default prefixes are loaded.
   */
  public void loadAllFromStorage(SharedPreferences pref,Params params)
  {
    String[]names =new String[0];
    if (pref.contains("CONFIG_NAMES"))
    {
      String loaded = pref.getString("CONFIG_NAMES", "");
      // Example: "A;B" gives two prefixes; text without ";" gives one.
      names = loaded.split(";");
    }

    if (names.length > 0)
    {
      // Changes which prefixes loadFromStorage reads and which prefixes saveToStorage clears.
      savedParamNames = names;
    }
    loadFromStorage(pref);
  }

  /**
   * Fills the map through loadParams' side effect and ignores its return value. An existing entry
   * whose prefix is absent from storage stays in the map.
   */
  public void loadFromStorage(SharedPreferences pref)
  {
    for (String name : savedParamNames)
    {
      loadParams(pref, name);
    }
  }

  /**
   * Removes the slot only from memory; storage changes on the next saveToStorage. Nothing is shown
   * if the slot is already empty.
   */
  public void onDelete(String name, MainActivity a)
  {
    if(savedParams.containsKey(name))
    {
      savedParams.remove(name);
      sendToast("Storage deleted", a);
    }
  }

  /**
   * Passes the stored Params object itself to Parameter, then mirrors its loop and gold-code flags
   * on the activity. A toast is shown in both cases.
   */
  public void onLoad(String name, MainActivity a)
  {
    String text = "No params stored";
    if (savedParams.containsKey(name))
    {
      parameter.onParamsChanged(savedParams.get(name));
      a.setLoopButton(savedParams.get(name).isLoopEnabled, true);
      a.setGcButton(savedParams.get(name).isGcEnabled, true);
      text = "Params loaded";
    }
    sendToast(text, a);
  }

  /**
   * Never overwrites an occupied slot. getCurrentParams builds a new Params each call, so the slot
   * keeps the values as they were at this moment.
   */
  public void onSave(String name, MainActivity a)
  {
    if(!savedParams.containsKey(name))
    {
      savedParams.put(name, parameter.getCurrentParams());
      sendToast("Current params stored", a);
    }
  }

  /**
   * CONFIG_NAMES is written only for non-empty names, so an empty string keeps the previous list.
   * A single apply commits the slots and the list together.
   */
  public void saveAllToStorage(SharedPreferences pref, String names)
  {
    SharedPreferences.Editor e = pref.edit();

    saveToStorage(e);

    if (names.length() > 0)
      e.putString("CONFIG_NAMES", names);

    e.apply();
  }

  public void saveToStorage(SharedPreferences pref)
  {
    SharedPreferences.Editor e = pref.edit();

    saveToStorage(e);

    e.apply();
  }

}
