/*
 * Hosts the libGDX editor view for a ModelR and wires Android menus and file dialogs to it.
 * onCreate reads the "type" extra. For "create" it builds a new model from the width, height and
 * color extras and saves it at once to the "file" path. For "file" it parses that path into a
 * model. Each path constructs a CreateRenderGdx before calling init, which installs the box
 * listener, builds the GL view and places it in the layout, so later calls can rely on game, root
 * and con. Dialog results arrive through nested listener classes that chain directory choice,
 * format choice and name entry, and each of them writes through game.model.output.
 */
package com.melletro.re;

import adrt.ADRTLogCatReader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.melletro.re.windows.Pos;
import com.melletro.ui.UI;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

public class CreateRenderActivity extends AndroidApplication
{
    /**
     * Built at field initialisation with this activity as its context, before onCreate runs.
     */
    public UI ui = new UI(this);
    /**
     * Set in onCreate and returned by cx(), so it refers to the most recently created instance.
     */
    private static CreateRenderActivity instance;
    public View gdx;
    public LinearLayout root,con;
    public CreateRenderGdx game;
    public File rf;
    /**
     * msg posts through this handler, and MessageHandler shows obj as a short toast when what is
     * 0.
     */
    private Handler uihandler= new MessageHandler();
    /**
     * OUTPUT and FORMAT are parallel arrays: the index picked from OUTPUT in the format dialog is
     * looked up in FORMAT, so both must keep the same order and length. For example, picking index
     * 1 exports with OutputFormat.JSON.
     */
    final String[] OUTPUT={"RE\u666e\u901a\u6587\u4ef6", "Add-ons", "\u76ae\u80a4"};
    final ModelR.OutputFormat[] FORMAT={ModelR.OutputFormat.RE, ModelR.OutputFormat.JSON, ModelR.OutputFormat.SKIN};
	/**
	 * ReOrDirectoryFilter uses this extension to list model files in the import chooser.
	 */
	public static final String AFTER="re";
	
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        ADRTLogCatReader.onContext(this, "com.aide.ui");
		instance=this;
        super.onCreate(savedInstanceState);
        // The intent must carry a "type" extra of "create" or "file"; any other value leaves game
        // unset and init uncalled.
        String type=getIntent().getStringExtra("type");
        if (type.equals("create"))
		{
			
            // When the extras are absent, the defaults give a 32 by 32 model filled with
            // 0xffffffff, which is opaque white.
            game = new CreateRenderGdx(
                getIntent().getIntExtra("width", 32),
                getIntent().getIntExtra("height", 32),
                getIntent().getIntExtra("color", 0xffffffff));
            // init must come after game is built, because it passes game to initializeForView.
            init();
			rf = new File(getIntent().getStringExtra("file"));
			try
			{
                // The new model is written at once so the target file exists before any editing
                // starts; any exception is shown in an alert and the editor stays open.
                game.model.output(new FileOutputStream(rf), ModelR.OutputFormat.RE); ui.toast("\u4fdd\u5b58\u6210\u529f");
            }
			catch (Exception e)
			{
                ui.alert("Error",  Log.getStackTraceString(e), true);
            }
        }
		else if (type.equals("file"))
		{
			ui.showProgress("read", "\u8bf7\u7a0d\u5019", "\u6b63\u5728\u8bfb\u53d6\u4e2d");
			try
			{
				// Removes the temporary bitmap left by an earlier session before a model is read.
				DataUtils.delete(ModelR.TMP_BITMAP);
                rf = new File(getIntent().getStringExtra("file"));
                // Only IOException is caught; on failure the editor starts empty and closes with
                // the alert.
                ModelR model= (ModelR) DataUtils.readParcel(new FileInputStream(rf));
				ui.disProgress("read");
                game = new CreateRenderGdx(model);
				ui.toast("\u8bfb\u53d6\u5b8c\u6bd5");
				System.gc();
                init();
			}
			catch (IOException e)
			{ui.disProgress("read");
                // AndroidApplication's lifecycle needs the view that init builds.
                game = new CreateRenderGdx(1, 1, 0);
                init();
                // ReadErrorListener finishes the activity whether the alert is confirmed or
                // cancelled.
                ui.alert("\u8bfb\u53d6\u6587\u4ef6\u65f6\u53d1\u751f\u9519\u8bef", e.toString(), "\u786e\u5b9a", new ReadErrorListener(), true);
            }
        }
    }

	/**
	 * The back button also starts this flow: the user picks a directory and then enters a name,
	 * and cancelling the chooser closes the editor.
	 */
	public void chooseToSave()
	{
		// The chooser starts at external storage and is rooted there, and SaveDirectoryFilter
		// lists only directories.
		ui.chooseFile(Environment.getExternalStorageDirectory(), Environment.getExternalStorageDirectory(), new SaveDirectoryFilter(), new SaveChooseListener());
	}

	/**
	 * game must be set first; setContentView runs after initializeForView, and the GL view is then
	 * added to the layout's gamecon container.
	 */
	public void init()
	{
        game.listener = new BoxClickListener();
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        gdx =initializeForView(game , config);
        setContentView(R.layout.main);
        root = (LinearLayout) findViewById(R.id.gamecon);
		con=(LinearLayout) findViewById(R.id.con);
        root.addView(gdx);
    }
	
	/**
	 * con holds the single editing window that window() adds, so an empty con means no window is
	 * showing.
	 */
	public boolean isClosed()
	{
		return con.getChildCount()==0;
	}
	
	public static CreateRenderActivity cx()
	{
		return instance;
	}
	
	/**
	 * Clears con before adding, so at most one window is shown at a time, sized to the full
	 * display width.
	 */
	public void window(View v)
	{
		con.removeAllViews();
		v.setLayoutParams(new LinearLayout.LayoutParams(getWindowManager().getDefaultDisplay().getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
		con.addView(v);
	}
	
	/**
	 * Sends the text through uihandler, so the toast appears on the looper thread the handler was
	 * bound to when the activity was constructed.
	 */
	public void print(String s)
	{
		msg(0, s);
	}
	
	private void msg(int what,Object obj)
	{
		Message msg=new Message();
		msg.what=what;
		msg.obj=obj;
		uihandler.sendMessage(msg);
	}

    class SaveChooseListener implements UI.ChooseFileListener
	{

        @Override
        public void onCancel()
		{
			// Cancelling the directory choice discards unsaved edits: it finishes the activity and
			// releases the temporary bitmap, the GL resources and the box cache.
			finish();
			DataUtils.delete(ModelR.TMP_BITMAP);
			game.dispose();
			Box.clearCache();
		}

		class SaveNameListener implements UI.AnswerListener
		{
			private final File dir;

			SaveNameListener(File dir)
			{
				this.dir = dir;
			}
            @Override
            public void onAnswer(String s)
			{
				// A name that contains a slash is rejected with a toast, and nothing is written.
				if (s.contains("/")) ui.toast("\u6587\u4ef6\u540d\u542b\u6709\u975e\u6cd5\u5b57\u7b26\uff01");
				else
				{
					// Adds the extension only when it is missing: "cat" becomes "cat.re", while
					// "cat.re" stays as it is.
					if (!s.endsWith(".re")) s += ".re";
					// Because rf is reassigned, later saves from the menu go to this new file.
					rf = new File(dir, s);
					try
					{
						game.model.output(new FileOutputStream(rf), ModelR.OutputFormat.RE); ui.toast("\u4fdd\u5b58\u6210\u529f\uff01");
						System.gc();
					}
					catch (JSONException e)
					{ui.alert("Error", Log.getStackTraceString(e), true);
					}
					catch (IOException e)
					{ui.alert("Error", Log.getStackTraceString(e), true);
                    }
				}
			}
			@Override
			public void onCancel()
			{}
		}

        @Override
        public void onChoose(File f)
		{
            ui.ask("\u4fdd\u5b58\u7684\u6587\u4ef6\u540d", "\u8bf7\u8f93\u5165\u4fdd\u5b58\u7684\u6587\u4ef6\u540d", "\u4fdd\u5b58", true, new SaveNameListener(f));
        }
    }
	
	class ExportChooseListener implements UI.ChooseFileListener
	{
		class FormatChooseListener implements UI.AlertListener
		{
			class ExportNameListener implements UI.AnswerListener
			{
				private final File dir;
				private final ModelR.OutputFormat format;

				@Override
				public void onCancel()
				{}
				ExportNameListener(ModelR.OutputFormat f, File dir)
				{
					format=f;
					this.dir = dir;
				}
				
				@Override
				public void onAnswer(String s)
				{
					if (s.contains("/")) ui.toast("\u6587\u4ef6\u540d\u542b\u6709\u975e\u6cd5\u5b57\u7b26\uff01");
					else
					{
						// The extension comes from the chosen format's getAfter and is appended
						// only if missing, the same rule that the static getAfter method applies.
						if (!s.endsWith("."+format.getAfter())) s += "."+format.getAfter();
						File file = new File(dir, s);
						try
						{
							game.model.output(new FileOutputStream(file), format); ui.toast("\u5bfc\u51fa\u6210\u529f");
						}
						catch (Exception e)
						{
							ui.alert("Error", Log.getStackTraceString(e), true);
						}
					}
				}
			}
	
			private final File dir;
	
			@Override
			public void onCancel()
			{}
			
			FormatChooseListener(File dir)
			{
				this.dir = dir;
			}
	
			@Override
			public void onDone(int i)
			{
				// i is the position chosen from OUTPUT and indexes the parallel FORMAT array.
				ModelR.OutputFormat format=FORMAT[i];
				ui.ask("\u4fdd\u5b58\u7684\u6587\u4ef6\u540d", "\u8bf7\u8f93\u5165\u4fdd\u5b58\u7684\u6587\u4ef6\u540d", "\u4fdd\u5b58", true, new ExportNameListener(format, dir));
			}

		}

        @Override
        public void onChoose(File f)
		{
			ui.choose("Type", OUTPUT, true, new FormatChooseListener(f));
        }

        @Override
        public void onCancel()
		{
        }
    }

    class ReadErrorListener implements UI.AlertListener
	{

        @Override
        public void onDone(int which)
		{
			finish();
        }

        @Override
        public void onCancel()
		{
			finish();
        }
    }

    class ModelImportListener implements UI.ChooseFileListener
	{

        @Override
        public void onChoose(File f)
		{
			try
			{
				// The file is parsed before clearBlocks runs, so an IOException leaves the current
				// model untouched.
				ModelR model= (ModelR) DataUtils.readParcel(new FileInputStream(f));
				game.clearBlocks();
				game.model = model;
				ui.toast("\u8bfb\u53d6\u5b8c\u6bd5");
			}
			catch (IOException e)
			{
                ui.alert("\u8bfb\u53d6\u6587\u4ef6\u65f6\u53d1\u751f\u9519\u8bef", e.toString(), true);
            }
        }

        @Override
        public void onCancel()
		{
        }
    }

    class SkinImportListener implements UI.ChooseFileListener
	{

        @Override
        public void onChoose(File f)
		{
            // decodeFile returns null for files that are not decodable images, and that case takes
            // the error branch below.
            Bitmap skin=BitmapFactory.decodeFile(f.getPath());
			if (skin == null)
			{
                ui.alert("\u8bfb\u53d6\u6587\u4ef6\u65f6\u53d1\u751f\u9519\u8bef", f.getPath(), true);
            }
			else if (skin.getWidth() == game.model.skin.getWidth() && skin.getHeight() == game.model.skin.getHeight())
			{
				game.model.setSkin(skin); ui.toast("\u6750\u8d28\u5bfc\u5165\u6210\u529f");
			}
			else
			{
                ui.alert("\u65e0\u6cd5\u5bfc\u5165", "\u6750\u8d28\u5927\u5c0f\u4e0d\u540c", true);
            }
        }

        @Override
        public void onCancel()
		{
        }
    }
	
	class BoxClickListener implements CreateRenderGdx.BoxListener
	{
		class ShowPosRunnable implements Runnable
		{
			private final Box box;
			ShowPosRunnable(Box b)
			{box = b;
			}
			@Override
			public void run()
			{
				// Pos opens only when no window is showing, so a tap while a window is open is
				// ignored.
				if (isClosed())
				{System.gc();
					HashMap<String,Object> map=new HashMap<>();
					map.put("b", box);
					wi = new Pos();
					wi.show(map);
				}
			}
		}


        @Override
        public void onClick(Box box)
		{
			// onClick arrives from libGDX input handling in touchUp; the window is opened through
			// a runnable passed to ui.onUi rather than directly.
			ui.onUi(new ShowPosRunnable(box));
        }

    }
    
	class MessageHandler extends Handler
	{
        @Override
        public void handleMessage(Message msg)
		{
            switch (msg.what)
			{
                case 0:
					// Only what code 0 is handled, and any other code is ignored.
					Toast.makeText(CreateRenderActivity.this,(String) msg.obj, Toast.LENGTH_SHORT).show();
					break;
            }
        }

    }

	/**
	 * Holds the window most recently opened for a box, whether from a tap or from the add-block
	 * menu item.
	 */
	public Window wi;
	static class SaveDirectoryFilter implements FileFilter
	{

        @Override
        public boolean accept(File p1)
		{
            return p1.isDirectory();
        }
    }

    class ExportDirectoryFilter implements FileFilter
	{

        @Override
        public boolean accept(File p1)
		{
			return p1.isDirectory();
        }
    }

    class PngOrDirectoryFilter implements FileFilter
	{

        @Override
        public boolean accept(File p1)
		{
			return p1.isDirectory() || p1.getName().endsWith(".png");
        }
    }

    static class ReOrDirectoryFilter implements FileFilter
	{

        @Override
        public boolean accept(File p1)
		{
			return p1.isDirectory() || p1.getName().endsWith("." + AFTER);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		// Every item uses id 0, so onOptionsItemSelected tells them apart by title text, and the
		// titles in the two methods must match exactly.
		menu.add(0, 0, 1, "\u6dfb\u52a0\u5757");
        menu.add(0, 0, 2, "\u4fdd\u5b58");
        menu.add(0, 0, 3, "\u5bfc\u51fa");
        SubMenu subMenu=menu.addSubMenu("\u5bfc\u5165...");
        subMenu.add(0, 0, 1, "\u6750\u8d28");
        subMenu.add(0, 0, 2, "\u6a21\u578b");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        String type=item.getTitle().toString();
        if (type.equals("\u6750\u8d28"))
		{
            ui.chooseFile(Environment.getExternalStorageDirectory(), Environment.getExternalStorageDirectory(), new PngOrDirectoryFilter(), new SkinImportListener());


        }
		else if (type.equals("\u6a21\u578b"))
		{
            ui.chooseFile(Environment.getExternalStorageDirectory(), Environment.getExternalStorageDirectory(), new ReOrDirectoryFilter(), new ModelImportListener());
        }
		else if (type.equals("\u6dfb\u52a0\u5757"))
		{
            // Adds a 5 by 5 by 5 box at the origin in the head part, then opens Pos at once
            // without the isClosed check that taps use.
            Box box=game.addBox(0, 0, 0, 5, 5, 5, Part.Type.head);
            HashMap<String,Object> map=new HashMap<>();
			map.put("b", box);
			wi = new Pos();
			wi.show(map);
        }
		else if (type.equals("\u4fdd\u5b58"))
		{
            try
			{
                // Overwrites rf, which is the file that was opened or most recently saved through
                // the back-press flow.
                game.model.output(new FileOutputStream(rf), ModelR.OutputFormat.RE);
                ui.toast("\u4fdd\u5b58\u6210\u529f\uff01");
            }
			catch (IOException e)
			{
                ui.alert("Error",  Log.getStackTraceString(e), true);
            }
			catch (JSONException e)
			{
                ui.alert("Error",  Log.getStackTraceString(e), true);
            }
        }
		else if (type.equals("\u5bfc\u51fa"))
		{
            ui.chooseFile(Environment.getExternalStorageDirectory(), Environment.getExternalStorageDirectory(), new ExportDirectoryFilter(), new ExportChooseListener());
        }
        return super.onOptionsItemSelected(item);
    }

    
	public static String getAfter(String name,String after)
	{
		// For example, getAfter("a", "re") gives "a.re", and getAfter("a.re", "re") returns the
		// name unchanged.
		return name.endsWith("."+after)?name:name+"."+after;
	}
	
	@Override
	public void onBackPressed()
	{
		// Back does not finish the activity directly; the save flow closes it only when the
		// directory choice is cancelled.
		chooseToSave();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Releases the same resources as SaveChooseListener.onCancel, then exits the libGDX
		// application.
		DataUtils.delete(ModelR.TMP_BITMAP);
		game.dispose();
		Box.clearCache();
		Gdx.app.exit();
		
	}
}
