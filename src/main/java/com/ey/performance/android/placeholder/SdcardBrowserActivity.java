/*
 * Lets the user browse directories under external storage and open one of them as a folio. The
 * current path lives in the static _baseDirectory, relative to the external storage root.
 * setBaseDirectory rebuilds the sorted list of that path's subdirectories and refreshes the
 * adapter. The adapter shows one row per subdirectory and paints green the ones that hold a
 * Folio.xml file. Typing in the top text field, pressing BACK, or tapping a plain directory all
 * change the field's text, and the field's watcher then calls setBaseDirectory. Tapping a
 * directory that holds Folio.xml hands it to FolioOpenController instead.
 */
package com.ey.performance.android.placeholder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.analytics.TrackerService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.library.FolioOpenController;
import com.ey.performance.android.utils.DpsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SdcardBrowserActivity extends DpsActivity
{
    /**
     * Static, so the last browsed path outlives the activity and a later instance opens where the
     * previous one stopped. It is always read as a path relative to the external storage root.
     */
    private static String _baseDirectory = "/";

    @Inject
    TrackerService _trackerService;

    @Inject
    FolioOpenController _folioOpenController;

    private List<File> _folioDirectories = null;
    /**
     * Lock object held while _folioDirectories is rebuilt.
     */
    private Object _dataHandle = new Object();

    private FolioListView _listView = null;
    private FolioListAdapter _adapter = null;
    private FolioListLayout _view = null;

    private EditText _edit = null;
    private Button _backButton = null;

    public SdcardBrowserActivity()
    {
        // Injection happens in the constructor, before onCreate, so _trackerService and
        // _folioOpenController are already set when any view callback runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The adapter must exist before setBaseDirectory runs, because that method calls
        // notifyDataSetChanged on it.
        _adapter = new FolioListAdapter();
        setBaseDirectory(_baseDirectory);

        _listView = new FolioListView(this);
        android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);


        _listView.setLayoutParams(params);

        // Building this layout creates _edit, seeds it with _baseDirectory and attaches the text
        // watcher, so it has to happen before the setSelection call below.
        _view = new FolioListLayout(this);
        _listView.setAdapter(_adapter);

        _view.addView(_listView);
        setContentView(_view);

        // Puts the cursor after the current path so typing appends to it.
        _edit.setSelection(_edit.getText().length());
    }

    /**
     * Called from the text watcher on every edit, so each keystroke rescans the filesystem. For
     * example, typing "/Folios" lists the subdirectories of the storage root plus "/Folios".
     */
    public void setBaseDirectory(String baseDirectory)
    {
        _baseDirectory = baseDirectory;

        buildDirectoryList();
        _adapter.notifyDataSetChanged();
    }

    private void buildDirectoryList()
    {
        synchronized(_dataHandle)
        {
            // The base path usually starts with "/" itself, so this join yields a doubled slash,
            // as in "/sdcard" + "/" + "/Folios". File collapses the repeated separator.
            File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + _baseDirectory);
            // If the path is missing or not a directory, or if listFiles returns null,
            // _folioDirectories keeps its old contents, and the list keeps showing the previous
            // directory's entries.
            if (directory.exists())
            {
                if (directory.isDirectory())
                {
                    File[] children = directory.listFiles();
                    if (children != null)
                    {
                        // A new list replaces the old one. Only directories are kept; plain files
                        // and null entries are skipped.
                        _folioDirectories = new ArrayList<File>();
                        for (File file : children)
                        {
                            if (file != null)
                            {
                                if (file.isDirectory())
                                {
                                    _folioDirectories.add(file);
                                }
                            }
                        }

                        // File ordering compares path strings, so entries appear in lexical order
                        // of their names within this directory.
                        Collections.sort(_folioDirectories);
                    }
                }
                else
                {
                    DpsLog.e(DpsLogCategory.TEMPORARY, "Path is not a directory: %s", directory);
                }
            }
            else
            {
                DpsLog.e(DpsLogCategory.TEMPORARY, "Directory does not exist: %s", directory);
            }
        }
    }

    /**
     * Chooses between opening and navigating by checking the direct children for a name equal to
     * "Folio.xml", ignoring case, so "folio.XML" also counts. A regular file passed here has no
     * children, so it is treated as a place to navigate to.
     */
    public void onFileSelected(File file)
    {
        boolean isFolio = false;
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                if (child != null)
                {
                    String childName = child.getName();
                    int compare = "Folio.xml".compareToIgnoreCase(childName);
                    if (compare == 0)
                    {
                        isFolio = true;
                    }
                }
            }
        }

        if (isFolio)
        {
            _folioOpenController.openFolio(file);
        }
        else
        {
            // Strips the external storage root to get a relative path, so "/sdcard/Folios/A"
            // becomes "/Folios/A". Setting the text fires the watcher, which then navigates there.
            String path = file.getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath(),"");
            _edit.setText(path);
        }
    }

    public class FolioListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // Shows zero rows until a directory scan has succeeded.
            return ((_folioDirectories != null) ? _folioDirectories.size() : 0);
        }

        @Override
        public File getItem(int position)
        {
            File folioFile = null;
            if (_folioDirectories != null)
            {
                if (position >= 0 && position < _folioDirectories.size())
                {
                    folioFile = _folioDirectories.get(position);
                }
            }

            return folioFile;
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0, so rows are identified by position alone.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Builds a new TextView on each call rather than reusing convertView. Positions
            // outside the list give null.
            View view = null;
            if (_folioDirectories != null)
            {
                if (position >= 0 && position < _folioDirectories.size())
                {
                    TextView textView = new TextView(parent.getContext());
                    android.view.ViewGroup.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                    textView.setLayoutParams(layoutParams);

                    File file = getItem(position);
                    if (file != null)
                    {
                        textView.setText(file.getName());
                        // Green marks directories that contain a regular file named exactly
                        // Folio.xml.
                        File folioXml = new File(file.getAbsoluteFile() + "/Folio.xml");
                        if (folioXml != null && folioXml.isFile())
                        {
                            textView.setBackgroundColor(Color.GREEN);
                        }
                    }

                    int textSize = 20;
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                    textView.setPadding(0, 20, 0, 20);

                    view = textView;
                }
            }

            return view;
        }
    }

    public class FolioListView extends ListView
    {
        public FolioListView(Context context)
        {
            super(context);
            init();
        }

        private void init()
        {
            // Taps are checked against the bounds of the current list and then passed to
            // onFileSelected, which either opens the folio or navigates into the directory.
            setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    if (_folioDirectories != null)
                    {
                        if (position >= 0 && position < _folioDirectories.size())
                        {
                            onFileSelected(_folioDirectories.get(position));
                        }
                    }
                }
            });
        }
    }

    public class FolioListLayout extends LinearLayout
    {
        public FolioListLayout(Context context)
        {
            super(context);
            init();
        }

        private void init()
        {
            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            int height = LinearLayout.LayoutParams.MATCH_PARENT;
            this.setOrientation(LinearLayout.VERTICAL);
            this.setLayoutParams(new AbsListView.LayoutParams(width, height));

            // Lets build the top bar to hold the 'back' button and editable text area
            LinearLayout topLayout = new LinearLayout(this.getContext());
            topLayout.setOrientation(LinearLayout.HORIZONTAL);
            topLayout.setLayoutParams(new AbsListView.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
            topLayout.setPadding(0, 20, 0, 20);

            _edit = new EditText(this.getContext());
            _edit.setBackgroundColor(Color.LTGRAY);
            // The field is seeded before the listener is added, so this setText does not trigger a
            // rescan.
            _edit.setText(_baseDirectory);
            _edit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            _edit.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    if (s != null)
                    {
                        // Every change passes through here to rebuild the list, including changes
                        // made by the BACK button and by onFileSelected. The cursor is then moved
                        // back to the end.
                        setBaseDirectory(s.toString());
                        _edit.setSelection(_edit.getText().length());
                    }
                }
            });

            _backButton = new Button(this.getContext());
            _backButton.setText("BACK");
            int textSize = 20;
            _backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            _backButton.setPadding(0, 20, 0, 20);

            _backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Moves up one level: "/a/b" and "/a/b/" both become "/a", while "/a" and "/"
                    // become "/". The new text fires the watcher, which rebuilds the list.
                    if (_baseDirectory != null)
                    {
                        int lastIndex = _baseDirectory.lastIndexOf('/');
                        if (lastIndex > 0)
                        {
                            String newPath = null;
                            // A trailing slash counts as the last separator, so it is dropped
                            // first and the cut is made at the separator before it. For example,
                            // "/a/b/" becomes "/a/b" and then "/a".
                            if (lastIndex >= (_baseDirectory.length() - 1))
                            {
                                String path = _baseDirectory.substring(0, lastIndex);
                                lastIndex = path.lastIndexOf('/');
                                newPath = (lastIndex >= 0) ? path.substring(0, lastIndex) : "/";
                            }
                            else
                            {
                                newPath = _baseDirectory.substring(0, lastIndex);
                            }

                            SdcardBrowserActivity.this._edit.setText(newPath);
                        }
                        else
                        {
                            SdcardBrowserActivity.this._edit.setText("/");
                        }
                    }
                }
            });

            // The button is added before the field, so BACK sits at the left of the top bar.
            topLayout.addView(_backButton);
            topLayout.addView(_edit);

            addView(topLayout);
        }
    }
}
