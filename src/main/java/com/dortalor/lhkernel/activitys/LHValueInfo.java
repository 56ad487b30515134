/*
 * Lists the result folders stored in a subfolder named by KernelConstants.logTag under the app's
 * external files directory. A tap opens or closes a PreviewFragment for a folder, and a long press
 * deletes it after confirmation. loadItems fills two parallel lists at matching indexes: itemNames
 * holds the raw folder names and items holds display maps keyed "Title". Because of this, a list
 * position maps straight to a folder name. The adapter is built once over items and refreshed
 * after each delete, and folders that are empty are removed every time the list loads.
 */
package com.dortalor.lhkernel.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dortalor.lhkernel.activitys.adapters.ItemListAdapter;
import com.dortalor.lhkernel.activitys.fragments.PreviewFragment;
import com.dortalor.lhkernel.utils.KernelConstants;
import com.dortalor.lhkernel.utils.KernelHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class LHValueInfo extends Activity {
    private ListView resultList;
    private ItemListAdapter adapter;

    private String getResultsDir(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath() + "/" + KernelConstants.logTag;
    }

    /**
     * Used as the tag of the preview fragment; the click listener looks the tag up to tell whether
     * a preview is showing.
     */
    public final String itemLayout = "fragment_listview_item";

    private void initViews() {
        KernelHelper.params.attach(this);
        resultList = (ListView) findViewById(getResources().getIdentifier("listview_result", "id", getPackageName()));
    }

    /**
     * position indexes itemNames, so it must come from the current list; the deletion runs only
     * when the positive button is pressed.
     */
    private void confirmDelete(Context context, final int position) {
        new AlertDialog.Builder(context).setTitle("Delete Item")
                .setMessage("Are you sure you want to delete this Item?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String dir = getResultsDir(LHValueInfo.this) + "/" + itemNames.get(position);
                        File f = new File(dir);
                        // The list is reloaded only when the delete succeeded. loadItems refills
                        // the adapter's own list in place, so notifying the adapter is enough.
                        if (deleteRecursively(f)) {
                            loadItems();
                            adapter.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tap acts as a toggle: while any preview is shown, tapping any row pops it, even
            // a different row, and tapping again opens that row's preview.
            if (null != getFragmentManager().findFragmentByTag(itemLayout)) {
                // has already added, hide latest added fragment view
                getFragmentManager().popBackStack();
            } else {
                // otherwise, show it
                Fragment previewFragment = PreviewFragment.instantiate(LHValueInfo.this, PreviewFragment.class.getName(),
                        null);
                // folder of the selected result
                String path = getResultsDir(LHValueInfo.this) + "/" + itemNames.get(position);
                // put path send to preview fragment
                Bundle bundle = new Bundle();
                // The folder's absolute path is passed to the fragment under the key "path".
                bundle.putString("path", path);
                previewFragment.setArguments(bundle);
                getFragmentManager().beginTransaction()
                        .add(getResources().getIdentifier("fragment_container", "id", getPackageName()), previewFragment, itemLayout)
                        .addToBackStack(null)
                        .commit();
            }
        }
    };

    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            confirmDelete(LHValueInfo.this, position);
            // Returning true consumes the long press, so the click listener does not also open a
            // preview.
            return true;
        }
    };

    /**
     * Empties a directory depth-first, then deletes the path itself; the return value reflects
     * only that final delete, and a path that does not exist yields false.
     */
    public static boolean deleteRecursively(File file) {
        if (file.exists()) {
            File[] fileOrDirectory = file.listFiles();
            if (fileOrDirectory == null) {
                return true;
            }
            for (int i = 0; i < fileOrDirectory.length; i++) {
                if (fileOrDirectory[i].isDirectory()) {
                    deleteRecursively(fileOrDirectory[i]);
                } else {
                    fileOrDirectory[i].delete();
                }
            }
        }
        return file.delete();
    }

    private void bindAdapter() {
        loadItems();
        // The adapter keeps a reference to items, so that field must only be cleared and refilled,
        // never reassigned, or later notifications would refresh a stale list.
        adapter = new ItemListAdapter(this, items);
        resultList.setAdapter(adapter);
    }

    private void bindListeners() {
        resultList.setOnItemClickListener(itemClickListener);
        resultList.setOnItemLongClickListener(itemLongClickListener);
    }

    /**
     * Parallel to itemNames: entry i of both lists describes the same folder.
     */
    private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
    private ArrayList<String> itemNames = new ArrayList<>();

    /**
     * Removes each child whose listing has no entries, so folders left empty never appear as rows.
     */
    private void deleteEmptyDirs(String root, String[] children) {
        for (String n : children) {
            File f = new File(root + "/" + n);
            if (f.list().length == 0) {
                f.delete();
            }
        }
    }

    /**
     * Both lists are cleared first and stay empty when the results folder does not exist yet.
     * Names are listed again after the empty folders are removed, then sorted lexicographically.
     */
    private void loadItems() {
        itemNames.clear();
        items.clear();
        String dir = getResultsDir(LHValueInfo.this);
        File f = new File(dir);
        String filenameArray[] = f.list();
        // no results folder yet
        if (filenameArray == null) {
            return;
        }
        deleteEmptyDirs(dir, filenameArray);

        filenameArray = (new File(dir)).list();
        Arrays.sort(filenameArray);
        for (int i = 0; i < filenameArray.length; i++) {
            HashMap<String, Object> map = new HashMap<>();
            itemNames.add(filenameArray[i]);
            String[] strs = filenameArray[i].split("-");
            // Names need at least eight dash-separated parts: for "x-y-P2-P3-P4-P5-P6-P7", this
            // gives "P2-P3-P4 P5:P6:P7".
            String title = strs[2] + "-" + strs[3] + "-" + strs[4] + " " + strs[5] + ":" + strs[6] + ":" + strs[7];
            int numFiles = (new File(dir + "/" + filenameArray[i])).list().length;
            title += " (" + numFiles + ")";
            // For example, a third folder holding four entries shows as "3 : P2-P3-P4 P5:P6:P7
            // (4)".
            map.put("Title", (i + 1) + " : " + title);
            items.add(map);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews can find the list view, and the adapter is bound
        // before the listeners.
        setContentView(getResources().getIdentifier("pixo_activity_lh_result", "layout", getPackageName()));
        initViews();
        bindAdapter();
        bindListeners();
    }
}
