/*
 * Builds a chooser of apps that accept an ACTION_SEND intent and shows it in a list dialog. The
 * package manager query result is filtered so that each package appears once and this app's own
 * entries are dropped. The app's DirectoriesActivity is then placed first in the list. onItemClick
 * treats position 0 as that activity and any other position as an external app, which receives the
 * file through FileExportTask. The path travels in the argument bundle and is read again when an
 * item is clicked.
 */
package pl.brilemex.client.fragments.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.brilemex.client.BaseActivity;
import pl.brilemex.client.DirectoriesActivity;
import pl.brilemex.client.fragments.BaseDialogFragment;
import pl.brilemex.client.os.FileExportTask;
import pl.brilemex.client.util.Constants;
import pl.brilemex.client.util.Logger;
import pl.brilemex.client.widget.ShareAdapter;

public class ShareDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {

    public static ShareDialogFragment getInstance(String path) {
        ShareDialogFragment fragment = new ShareDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("path", path);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Final so the value can be passed to the adapter.
        final String path = getArguments().getString("path");

        File file = new File("/storage/sdcard0/Download/test3.txt");
        Uri uri = Uri.fromFile(file);
        Logger.log(getClass().getSimpleName(), uri.toString());

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        //Pobieranie listy aplikacji
        List<ResolveInfo> lista = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        List<ResolveInfo> duplicates = new ArrayList<ResolveInfo>();

        //Ustawienia widoku
        ListView lv = new ListView(getActivity());
        lv.setOnItemClickListener(this);

        //Usuwanie aplikacji duplikatów oraz Filezooki
        for (int i = 0; i < lista.size(); i++) {
            // A package that appears more than once keeps its first entry; each later one is
            // collected. An entry may be collected several times; the removal loop tolerates
            // this because removing an absent element does nothing.
            ResolveInfo ri1 = lista.get(i);
            // Trace for packages [A, B, A, own]: i=2 matches j=0, so the second A is collected;
            // i=3 matches the own-package branch for each j, so it is collected three times. The
            // own-package check sits inside the j loop, so it only runs when the list has at least
            // two entries.
            for (int j = 0; j < lista.size(); j++) {
                if (i != j) {
                    ResolveInfo ri2 = lista.get(j);
                    if (j < i && ri1.activityInfo.packageName.equals(ri2.activityInfo.packageName)) {
                        duplicates.add(ri1);
                    } else if (ri1.activityInfo.packageName.equals(getActivity().getPackageName())) {
                        duplicates.add(ri1);
                    }
                }
            }
        }

        //Faktyczne usuwanie aplikacji
        for (ResolveInfo ri : duplicates) {
            // List.remove(Object) removes the first element equal to the given one, so each
            // collected entry leaves the list once.
            lista.remove(ri);
        }

        //Dodawanie FileZooki
        Intent sd = new Intent(getActivity(), DirectoriesActivity.class);
        ResolveInfo app = getActivity().getPackageManager().resolveActivity(sd, 0);

        // Inserting at index 0 is what onItemClick relies on when it treats position 0 as the
        // in-app target.
        lista.add(0, app);

        ShareAdapter adapter = new ShareAdapter(getActivity(), lista.toArray(), path);
        lv.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Wybierz aplikację");
        builder.setView(lv);

        return builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ResolveInfo result = (ResolveInfo) parent.getItemAtPosition(position);

        // Position 0 opens the in-app directory picker with the path. The result comes back to the
        // activity under RESULT_CODE_DIR_SELECTED.
        if (position == 0) {
            Intent intent = new Intent(getActivity(), DirectoriesActivity.class);
            intent.putExtra("path", getArguments().getString("path"));

            getActivity().startActivityForResult(intent, Constants.RESULT_CODE_DIR_SELECTED);
        } else {
            // For external apps, the selected ResolveInfo and the path go to the export task,
            // which performs the hand-off.
            FileExportTask fileExportTask = new FileExportTask((BaseActivity) getActivity(), getResources());
            fileExportTask.doExecute(result, getArguments().getString("path"));
        }

        // Shows the package of the chosen entry and then closes the dialog, in both branches.
        Toast.makeText(getActivity(), result.activityInfo.packageName, Toast.LENGTH_SHORT).show();
        dismiss();
    }
}
