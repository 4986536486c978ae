/*
 * Lists the .h64 video files in the local video folder and opens the tapped one in
 * LocalVideoPlayer. Each time the activity starts, loadVideoFileData rebuilds the shared
 * videoFileData list, one map per file keyed by the S_FILE_ constants, and the adapter is notified
 * so it redraws. A click reads the path back out of the clicked map, checks the file still exists,
 * and either shows a toast or calls playLocalFile.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.zendetro.r2.zsjt.sjsp.adapter.LocalListAdapter;
import com.telnetro.prefs.PrefsWrapper;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalListActivity extends ListActivity {
	/**
	 * Name, date and size are bound to row views in onCreate; path is only read back on click.
	 */
	public static final String S_FILE_NAME = "name";
	public static final String S_FILE_PATH = "path";
	public static final String S_FILE_DATE = "date";
	public static final String S_FILE_SIZE = "size";

	/**
	 * The adapter holds this same list, so it is cleared and refilled in place rather than
	 * replaced.
	 */
	public List<HashMap<String, String>> videoFileData = new ArrayList<HashMap<String, String>>();
	private LocalListAdapter mAdapter;
	private Button back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_list);
		mAdapter = new LocalListAdapter(this, videoFileData,
				R.layout.local_video_file, new String[] { S_FILE_NAME,
						S_FILE_DATE, S_FILE_SIZE }, new int[] {
						R.id.file_name, R.id.file_creation_date,
						R.id.file_size });
		ListView lv = getListView();
		lv.setAdapter(mAdapter);
		
		back = (Button)findViewById(R.id.toPre);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloading on every start picks up recordings added or removed while the activity was
		// hidden.
		loadVideoFileData(false);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		HashMap<String, String> fileObj = (HashMap<String, String>) mAdapter
				.getItem(position);
		if (fileObj != null) {
			String filePath = fileObj.get(S_FILE_PATH);
			File f = new File(filePath);
			// The file may have gone since the list was built, so existence is checked at click
			// time; the toast shows the path followed by "不存在".
			if (!f.exists()) {
				StringBuilder sb = new StringBuilder(filePath);
				sb.append("不存在");
				Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();
			} else {
				playLocalFile(filePath, fileObj.get(S_FILE_NAME));
			}
		}
	}
	
	public void playLocalFile(String filePath, String fileName) {
		Intent playerIntent = new Intent(this, LocalVideoPlayer.class);
		playerIntent.putExtra("file_path", filePath);
		playerIntent.putExtra("file_name", fileName);
		playerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(playerIntent);
	}

	/**
	 * 重新加载本地 .h64 视频文件列表
	 * @param deleteAll 为 true 时删除目录下所有文件而不加载
	 */
	public void loadVideoFileData(boolean deleteAll) {
		String localPath = PrefsWrapper.getLocalVideoFilePath();
		videoFileData.clear();
		File f = new File(localPath);
		File[] files = f.listFiles();
		// listFiles returns null when the folder is missing or unreadable, which leaves the list
		// empty.
		if (files == null)
			return;
		int fileCount = files.length;
		if (deleteAll) {
			for (int i = 0; i < fileCount; i++) {
				File file = files[i];
				file.delete();
			}
		} else {
			// Case-insensitive and needs at least one character before the extension: "CAM1.H64"
			// matches, ".h64" and "clip.h64.bak" do not.
			Pattern pattern = Pattern.compile("^.+(\\.h64)$",
					Pattern.CASE_INSENSITIVE);
			Matcher matcher;
			for (int i = 0; i < fileCount; i++) {
				File file = files[i];
				if (file.isDirectory())
					continue;
				matcher = pattern.matcher(file.getName());
				if (matcher.matches()) {
					HashMap<String, String> fileObj = new HashMap<String, String>();
					fileObj.put(S_FILE_NAME, file.getName());
					fileObj.put(S_FILE_PATH, file.getPath());
					Date date = new Date(file.lastModified());
					// Medium date with short time in the default locale; the size below is the raw
					// byte count, so 2048 bytes shows as "2048Bytes".
					fileObj.put(S_FILE_DATE, DateFormat.getDateTimeInstance(
							DateFormat.MEDIUM, DateFormat.SHORT, Locale
									.getDefault()).format(date));
					StringBuilder sb = new StringBuilder();
					sb.append(file.length()).append("Bytes");
					fileObj.put(S_FILE_SIZE, sb.toString());
					videoFileData.add(fileObj);
				}
			}
		}
	}
}
