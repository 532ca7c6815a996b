/*
 * Keeps named parameter sets for the chirper screen in a static name-to-Params map and mirrors
 * them to SharedPreferences. Each field is stored under its own key, the config name followed by
 * the field name, and the list of names is kept as one ';'-joined string under CONFIG_NAMES.
 * showDialog puts the current Params into the map under a name the user types, and
 * showLoadingDialog lists the map's keys and hands a chosen set to MainActivity.onParamsChanged.
 * loadAllFromStorage fills the map from preferences and saveToStorage writes every entry back, so
 * the map is the state that dialogs and storage share.
 */
package de.syralio.assist.chirper.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import de.syralio.assist.chirper.AudioLogger;
import de.syralio.assist.chirper.MainActivity;
import de.syralio.assist.chirper.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class ParameterController {

    /**
     * Grows by one ';'-joined name on each OK in showDialog, so a name confirmed twice appears
     * twice here.
     */
    static String configNameList="";
    static HashSet<String> nameSet = new HashSet<>();

    /**
     * Set by loadAllFromStorage to the split CONFIG_NAMES value.
     */
    static String[] configNames = new String[0];

    /**
     * A set already in savedParams is returned as is, without reading preferences again. Otherwise
     * the isLoopEnabled key marks whether the set was ever saved, and without it the result is
     * null. Any other missing key falls back to the getBoolean/getString defaults. The freshly
     * read set is cached, so later calls return this same instance.
     */
    protected static Params loadParams(SharedPreferences paraPreferences, String configName){
        if(savedParams.containsKey(configName))
            return savedParams.get(configName);
        if(!paraPreferences.contains(configName+"isLoopEnabled"))
            return null;

        Params p = new Params();

        p.isLoopEnabled = paraPreferences.getBoolean(configName+"isLoopEnabled",false);
        p.isGcEnabled = paraPreferences.getBoolean(configName+"isGcEnabled",false);
        p.length = paraPreferences.getString(configName+"length","0.0");
        p.freqBegin = paraPreferences.getString(configName+"freqBegin","0.0");
        p.freqEnd = paraPreferences.getString(configName+"freqEnd","0.0");
        p.interval = paraPreferences.getString(configName+"interval","0.0");
        p.gcFreq = paraPreferences.getString(configName+"gcFreq","0.0");
        p.phasePerBit = paraPreferences.getString(configName+"phasePerBit","0");
        p.phaseIntermediate = paraPreferences.getString(configName+"phaseIntermediate","0");
        p.offset = paraPreferences.getString(configName+"offset","0.0");
        p.gcIndex = paraPreferences.getString(configName+"gcIndex","0");
        savedParams.put(configName,p);
        return p;
    }

    /**
     * Writes each field under configName plus the field name, the keys loadParams reads back; for
     * the name "Config_x" the length goes to "Config_xlength". It only stages edits, so the caller
     * must apply or commit the editor.
     */
    protected static void saveParams(SharedPreferences.Editor editor, String configName, Params p){
        editor.putBoolean(configName+"isLoopEnabled",p.isLoopEnabled);
        editor.putBoolean(configName+"isGcEnabled",p.isGcEnabled);
        editor.putString(configName+"length",p.length);
        editor.putString(configName+"freqBegin",p.freqBegin);
        editor.putString(configName+"freqEnd",p.freqEnd);
        editor.putString(configName+"interval",p.interval);
        editor.putString(configName+"gcFreq",p.gcFreq);
        editor.putString(configName+"phasePerBit",p.phasePerBit);
        editor.putString(configName+"phaseIntermediate",p.phaseIntermediate);
        editor.putString(configName+"offset",p.offset);
        editor.putString(configName+"gcIndex",p.gcIndex);
    }


    /**
     * Names come back in stored order, and a trailing ';' adds no empty entry because String.split
     * drops trailing empty strings.
     */
    private static ArrayList<String> permanentLoad(SharedPreferences editor){

        //the config names are stored as one string, separated by ';'
        ArrayList<String> names = new ArrayList<>();
        String[] split = editor.getString("CONFIG_NAMES","").split(";");
        for(String s:split)
            names.add(s);
        return names;
    }
    private void permanentSave(SharedPreferences.Editor editor, Collection<String> configNames){
        for(String name : configNames){
            if(savedParams.containsValue(name))
                saveParams(editor, name, savedParams.get(name));
        }
        // The stored name list is taken from configNameList, not from the configNames argument.
        editor.putString("CONFIG_NAMES",configNameList);
        editor.apply();
    }


    /**
     * On OK the typed text becomes the key under which params is held in savedParams, replacing
     * any set of the same name. Nothing reaches preferences here; that happens in saveToStorage.
     */
    public static void showDialog(final Activity activity, final Params params){

        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.parameter_save_dialog,false)
                .positiveText("OK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String s = ((TextView)dialog.findViewById(R.id.config)).getText().toString();
                        SharedPreferences.Editor permEditor = activity.getPreferences(0).edit();
                        // Keeps the list free of a leading separator: the first name "A" gives
                        // "A", and the next name "B" gives "A;B".
                        if(configNameList.length()>0)
                            configNameList = configNameList+";"+s;
                        else configNameList=s;
                        // The same Params instance is stored, so later changes to it also show in
                        // the saved set.
                        temporarySave(s,params);
                        Toast.makeText(activity,"Parameter saved", Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
        String s = "Config_"+ AudioLogger.getDate();

        final TextView view = (TextView)dialog.findViewById(R.id.config);

        // Setting the default name as the hint as well as the text keeps it visible after the
        // clear button empties the field.
        view.setHint(s);
        view.setText(s);

        ImageButton button = (ImageButton)dialog.findViewById(R.id.deleteConfig);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.setText("");
            }
        });
    }

    /**
     * Lists only the in-memory names, not what is in preferences. The initial selection of -1
     * means nothing is chosen until the user taps an item. The Load and Delete buttons get their
     * own click listeners after show(), and each returns without dismissing when nothing is
     * selected.
     */
    public static void showLoadingDialog(final MainActivity activity){
        try{
            final SharedPreferences permEditor = activity.getPreferences(0); // preferences for permanent save
            // Both listeners index into this snapshot of the map's keys, so a selected index maps
            // to the name shown at that position.
            final ArrayList<String> names = temporaryLoad();

            final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                    .title("Load parameter")

                    .items(names)
                    .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            // Returning true lets the tap select the item; the choice is read
                            // later through getSelectedIndex.
                            return true;
                        }
                    })
                    .positiveText("Load")
                    .neutralText("Delete")
                    .neutralColor(Color.RED)
                    .show();

            dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(dialog.getSelectedIndex()<0)
                        return;
                    String s = names.get(dialog.getSelectedIndex());
                    // loadParams checks savedParams first, so preferences are read only for a name
                    // that is not cached yet.
                    Params p = loadParams(activity.getPreferences(0),s.toString());
                    if(p!=null)
                    {
                        activity.onParamsChanged(p);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity,"Parameter successfully loaded", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    else
                        Toast.makeText(activity,"ERROR: Parameter could \nnot be loaded", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();

                }
            });

            // Removes the selected name from the map and, while any names remain, opens a fresh
            // dialog so the list reflects the removal.
            dialog.getActionButton(DialogAction.NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(dialog.getSelectedIndex()<0)
                        return;
                    String s = names.get(dialog.getSelectedIndex());

                    if(permEditor.contains(s)){
                        permEditor.edit().remove(s);
                    }
                    if(savedParams.containsKey(s)){
                        savedParams.remove(s);
                    }

                    dialog.dismiss();
                    if(savedParams.keySet().size()>0){
                        showLoadingDialog(activity);
                    }

                }
            });
        }catch (Exception e){e.printStackTrace();}
    }


    /**
     * The names follow HashMap iteration order, not the order they were saved in.
     */
    private static ArrayList<String> temporaryLoad(){
        ArrayList<String> names = new ArrayList<>();
        for(String s:savedParams.keySet())
            names.add(s);
        return names;
    }
    private static void temporarySave(String configName, Params params){
        ParameterController.savedParams.put(configName,params);

    }
    /**
     * Name-to-Params cache that every method shares. The capacity of 5 only sizes the table and
     * does not limit the number of entries.
     */
    private static HashMap<String, Params> savedParams = new HashMap<String, Params>(5);




    /**
     * Reads CONFIG_NAMES only when the key exists and records the split names in configNames.
     * loadFromStorage then reads CONFIG_NAMES again and loads each set into savedParams.
     */
    public void loadAllFromStorage(SharedPreferences storage){
        String[] names= new String[0];
        if(storage.contains("CONFIG_NAMES"))
            names = storage.getString("CONFIG_NAMES","").split(";");
        if(names.length>0){
            configNames = names;
            loadFromStorage(storage);
        }
    }


    /**
     * Names that are already cached keep their in-memory values, because loadParams returns the
     * cached set. Names without a stored isLoopEnabled key are skipped.
     */
    public void loadFromStorage(SharedPreferences storage)
    {
        ArrayList<String> list = permanentLoad(storage);
        for(String name: list){
            loadParams(storage, name);
        }
    }

    /**
     * Writes every cached set, then the name list. The list is built with a leading ';' that
     * replaceFirst strips: keys A and B give ";A;B", stored as "A;B". A name removed from the map
     * drops out of CONFIG_NAMES, so loadFromStorage no longer loads it.
     */
    public void saveToStorage(SharedPreferences storage)
    {
        SharedPreferences.Editor editor = storage.edit();
        String name = "";
        for (String s : savedParams.keySet()) {
            saveParams(editor,s,savedParams.get(s));
            name= name+";"+s;
        }
        editor.putString("CONFIG_NAMES",name.replaceFirst(";",""));
        // apply writes to disk asynchronously and does not report failure.
        editor.apply();
    }
}
