/*
 * List adapter for the fonts screen that renders each FontModel as either a section header or a
 * font row. A downloaded row shows its title in the font itself and has a delete button; the
 * button asks for confirmation in a dialog, deletes the file and asks the FontsActivity host to
 * rebuild the list. A row that is not downloaded has a download button, which runs
 * downloadFontTask into the Fonts folder, and can be tapped to run previewFontTask into the cache
 * folder and apply the font to that row alone. The delete path and downloadFontTask cast the
 * context to FontsActivity, so the adapter must be built with that activity.
 */
package com.norvira.savemysnapsplus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class FontAdapter extends ArrayAdapter<FontModel> {

    private final Context context;
    /**
     * The same list given to the superclass; getView reads each entry and its flags from it by
     * position.
     */
    private final ArrayList<FontModel> modelsArrayList;
    /**
     * The most recent delete dialog; its buttons dismiss it through this field, which is
     * reassigned on every delete tap.
     */
    public AlertDialog mDialog;

    public FontAdapter(Context context, ArrayList<FontModel> modelsArrayList) {
        super(context, R.layout.fonts_list_item, modelsArrayList);

        this.context = context;
        this.modelsArrayList = modelsArrayList;

    }

    /**
     * Inflates a fresh row on every call and ignores convertView, so no listener or typeface
     * carries over from another position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 2. Get rowView from inflater
        View rowView = inflater.inflate(R.layout.fonts_list_item, parent,
                        false);

        // 3. Get name, title & button views from the rowView
        if (!modelsArrayList.get(position).isGroupHeader) {
            TextView nameText = (TextView) rowView.findViewById(R.id.nameText);
            final TextView titleText = (TextView) rowView.findViewById(R.id.titleText);
            ImageView imageButton = (ImageView) rowView.findViewById(R.id.imageButton);

            final String name = modelsArrayList.get(position).getName();
            final String location = modelsArrayList.get(position).getLocation();
            if (modelsArrayList.get(position).isDownloaded) {
                //Set the font to render with
                imageButton.setVisibility(View.VISIBLE);
                imageButton.setImageResource(R.drawable.delete);
                titleText.setText(name);
                nameText.setText(name);
                // Captured by the delete listener so that the confirm button removes this exact
                // file.
                final File fontFile = new File(location);
                Typeface font = null;
                // If the file cannot be read as a font, createFromFile throws, font stays null,
                // and setTypeface(null) leaves the default typeface while the row still offers
                // delete.
                try {
                    font = Typeface.createFromFile(fontFile);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                titleText.setTypeface(font);
                imageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        LayoutInflater li = LayoutInflater.from(context);
                        View promptsView = li.inflate(R.layout.dialog_double, null);

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                        alertDialogBuilder.setView(promptsView);
                        alertDialogBuilder.setCancelable(true);

                        Button leftButton = (Button) promptsView.findViewById(R.id.leftButton);
                        Button rightButton = (Button) promptsView.findViewById(R.id.rightButton);

                        TextView messageText = (TextView) promptsView.findViewById(R.id.messageText);
                        messageText.setGravity(Gravity.CENTER_HORIZONTAL);

                        // The "$1" placeholder in the message is replaced with the font's name.
                        messageText.setText(context.getString(R.string.delete_message).replace("$1", name));
                        leftButton.setText(R.string.button_cancel);
                        rightButton.setText(R.string.button_delete);

                        leftButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                mDialog.dismiss();
                            }
                        });

                        rightButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Toast.makeText(context, R.string.font_deleted, Toast.LENGTH_SHORT).show();
                                // After the file is deleted, refreshFonts rebuilds the list so the
                                // row goes away.
                                fontFile.delete();
                                mDialog.dismiss();
                                ((FontsActivity) context).refreshFonts();
                            }
                        });

                        // create alert dialog
                        mDialog = alertDialogBuilder.create();
                        mDialog.show();

                    }
                });
            } else {
                imageButton.setVisibility(View.VISIBLE);
                imageButton.setImageResource(R.drawable.download);
                titleText.setText(name);
                // Until the font is previewed, the second line prompts for a tap instead of
                // repeating the name.
                nameText.setText(R.string.tap_for_preview);
                imageButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v) {
                        Log.d("Downloading Font", name+" - "+location);
                        // Passes the name and then the location; doInBackground reads them as
                        // params[0] and params[1].
                        new downloadFontTask(context).execute(name, location);
                    }
                });
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Log.d("Downloading Font to Preview", name + " - "+ location);
                        // The task receives this row's title and name views so it can restyle only
                        // this row once the file arrives.
                        new previewFontTask(context, titleText, nameText).execute(name, location);
                    }
                });
            }
        } else {
            // Header rows use their own layout, which replaces the font row inflated above.
            rowView = inflater.inflate(R.layout.fonts_header_list_item, parent,
                    false);
            TextView titleView = (TextView) rowView.findViewById(R.id.title);
            titleView.setText(modelsArrayList.get(position).getTitle());
        }

      // 4. return rowView
      return rowView;
    }

    /**
     * Downloads a font into the cache for previewing and returns the saved file's absolute path.
     * It returns an empty string when there is no connection, when getBytes returns null, or when
     * writing fails, and onPostExecute treats that empty result as failure.
     */
    public class previewFontTask extends AsyncTask<String, String, String> {
        private Context context;
        private TextView titleText;
        private TextView nameText;

        private previewFontTask(Context context, TextView titletext, TextView nameText) {
            this.context = context;
            this.titleText = titletext;
            this.nameText = nameText;
        }

        protected void onPreExecute() {

        }

        protected String doInBackground(String... params) {
            String name = params[0];
            String location = params[1];
            if (!functions.checkConnection(context)) {
                return "";
            }
            File cacheFolder;
            byte[] data = functions.getBytes(location);

            if (data != null) {
                try {
                    // The folder is made here, as clearing the cache removes it.
                    String baseDir = Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Cache";
                    cacheFolder = new File(baseDir);
                    cacheFolder.mkdirs();

                    // The file is saved as name + ".ttf.nomedia", so a font named Serif becomes
                    // "Serif.ttf.nomedia"; previewing the same name again overwrites the earlier
                    // cached copy.
                    File myFile = new File(cacheFolder, name + ".ttf.nomedia");
                    FileOutputStream fos = new FileOutputStream(myFile);
                    try {
                        fos.write(data, 0, data.length);
                    } finally {
                        // Closing in finally releases the stream even when write throws; the
                        // IOException is then caught below.
                        fos.close();
                    }
                    return myFile.getAbsolutePath();
                } catch (java.io.FileNotFoundException e) {
                    e.printStackTrace();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String fontLocation) {
            // Built before the empty check, but used only when fontLocation is not empty.
            File fontFile = new File(fontLocation);
            if (!fontLocation.equals("")) {
                //Set the font to render with
                Typeface font = null;
                try {
                    font = Typeface.createFromFile(fontFile);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.font_render_failed, Toast.LENGTH_SHORT).show();
                }
                titleText.setTypeface(font);
            } else {
                Toast.makeText(context, R.string.error_occurred, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Downloads a font into the Fonts folder as name + ".ttf" while a progress dialog is shown,
     * and returns true only when the bytes were fetched and fully written.
     */
    public class downloadFontTask extends AsyncTask<String, String, Boolean> {
        private ProgressDialog dialog;
        private Context context;

        private downloadFontTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {

            // The progress dialog is wrapped in the Holo light dialog theme, whatever the host
            // activity's theme is.
            dialog = new ProgressDialog(new ContextThemeWrapper(context,
                android.R.style.Theme_Holo_Light_Dialog));

            dialog.setMessage(context.getString(R.string.downloading_font));
            dialog.setCanceledOnTouchOutside(false);
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }

        protected void onPostExecute(Boolean response) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            ((FontsActivity) context).refreshFonts();
            if (response) {
                Toast.makeText(context, R.string.font_downloaded, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.font_download_failed, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(String... message) {
            super.onProgressUpdate(message);
            if (dialog != null && dialog.isShowing()) {
                // Replaces the dialog's message with the first string passed, and only while the
                // dialog is showing.
                dialog.setMessage(message[0]);
            }
        }


        protected Boolean doInBackground(String... params) {
            String name = params[0];
            String location = params[1];
            // Without a connection the task returns false before trying to fetch anything.
            if (!functions.checkConnection(context)) {
                return false;
            }
            File fontsfolder;
            byte[] data = functions.getBytes(location);

            if (data != null) {
                try {
                    String baseDir = Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Fonts";
                    fontsfolder = new File(baseDir);

                    File myFile = new File(fontsfolder, name + ".ttf");
                    FileOutputStream fos = new FileOutputStream(myFile);
                    try {
                        fos.write(data, 0, data.length);
                    } finally {
                        fos.close();
                    }
                    return true;
                } catch (java.io.FileNotFoundException e) {
                    e.printStackTrace();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
                return false;
            } else {
                return false;
            }
        }

    }

}
