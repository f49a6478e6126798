/*
 * Renders the editor's ModelR with libGDX and turns taps on its boxes into BoxListener calls.
 * create sets up the batch, a perspective camera at (10,10,10) looking at the origin, the clear
 * colour and the input chain, and render then draws every box each frame. Picking casts a ray from
 * the touch point and tests the bounding sphere of each built box, keeping the hit whose centre is
 * nearest the ray origin. A tap counts as a click only when the same box is hit on touch down and
 * on touch up.
 */
package com.melletro.re;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

/**
 * 3D view of the model being edited; handles camera and box picking.
 */
public class CreateRenderGdx extends InputAdapter implements ApplicationListener
{
	/**
	 * Size of a block.
	 */
	public static final float BLOCK_SIZE = 5;
    /**
     * render checks this for null each frame; ModelImportListener in the activity replaces it.
     */
    public ModelR model;
    public BoxListener listener;

	/**
	 * Set to the box hit on touch down and cleared on touch up; while it is set, drags are
	 * consumed so the camera does not move.
	 */
	private Box selected = null;
	CameraInputController camController;
	GestureDetector gestureDetector;

    ModelBatch batch;
    Environment envir;
    PerspectiveCamera cam;
    
    public CreateRenderGdx(int width, int height, int color)
	{
        this.model = new ModelR(width, height, color);

    }

	public CreateRenderGdx(ModelR model)
	{
		this.model = model;
	}

    @Override
    public void create()
	{
        batch = new ModelBatch();
        // Uses a 67-degree field of view, and near 1 and far 300 set the depth range that is
        // drawn.
        cam = new PerspectiveCamera(67, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        cam.position.set(10, 10, 10);
        cam.lookAt(0, 0, 0);
        cam.near = 1f;
        cam.far = 300f;
        cam.update();

		// RGB 0, 195 and 255 become 0, about 0.765 and 1, with alpha 1, after each is divided by
		// 255.
		C c=new C(0, 195, 255);
        Gdx.gl.glClearColor(c.r, c.g, c.b, c.a);
		
		camController = new CameraInputController(cam);
		InputMultiplexer inputs = new InputMultiplexer();
		// The multiplexer offers input in this order, so this class claims touches on boxes and
		// the camera controller gets the rest.
		inputs.addProcessor(this);
		inputs.addProcessor(camController);
		Gdx.input.setInputProcessor(inputs);
		
		// With blending on, alpha in box textures shows what lies behind them.
		Gdx.gl20.glEnable(GL20.GL_BLEND);
		Gdx.gl20.glBlendFunc( GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }
	
	/**
	 * Stores a colour as four channels from 0 to 1, each one divided by 255; for example, 255
	 * gives 1.0 and 128 gives about 0.502.
	 */
	public class C
	{
		public void load(int r, int g, int b, int a)
		{this.r = (float) r / 255;
			this.g = (float) g / 255;
			this.b = (float) b / 255;
			this.a = (float) a / 255;
		}

		
		public float r, g, b, a;

		public C(int r, int g, int b, int a)
		{
			load(r, g, b, a);
		}

		public C(int r, int g, int b)
		{
			load(r, g, b, 255);
		}
		
		/**
		 * Splits a packed ARGB int with Android's Color helpers, so 0xffffffff gives 1 for every
		 * channel.
		 */
		public C(int color)
		{
			load(Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color));
		}
		
		public void release()
		{
			r = g = b = a = 0;
		}
		
		public com.badlogic.gdx.graphics.Color toColor()
		{
			return new com.badlogic.gdx.graphics.Color(r, g, b, a);
		}
		
		
	}


	@Override
	public synchronized void render()
	{
		// The viewport is reset to the full surface every frame because resize does nothing.
		Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        batch.begin(cam);
		if (model != null)
			for (Box b:model.getBoxs())
			{
				// When b.ld is false or b.i is null, the box's own render is called; otherwise b.i
				// goes to the batch unless b.ldTexture is set.
				if (!b.ld || b.i == null)
				{
					b.render();
				} 
				else if(!b.ldTexture)
					batch.render(b.i);
			}

		batch.end();
    }

    @Override
    public void resize(int p1, int p2)
	{

    }

    @Override
    public void pause()
	{
		
	}

    @Override
    public void resume()
	{
		
	}

    @Override
    public void dispose()
	{
        batch.dispose();
		model.clear();
    }
	
	public void clearBlocks()
	{
		model.clear();
	}


	public Box addBox(int x, int y, int z, int w, int h, int l, Part.Type type)
	{
		// The box is added to the part for its type, and then it takes its texture map from
		// model.getBoxTexture.
		Box b=new Box(x, y, z, w, h, l, type);
		model.getPart(type).add(b);
		b.map = model.getBoxTexture(b);
		return b;
	}

	public static Bitmap createWhite(int width, int height)
	{
		Bitmap result=Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		result.setPixel(0, 0, 0xffffffff);
		return result;
	}
	
	public Box getObject(float screenX, float screenY)
	{
		Ray ray=cam.getPickRay(screenX, screenY);
		float distance=-1;
		Vector3 position=new Vector3();
		Box result=null;
		for (Box b:model.getBoxs())
		{
			// A box that render() has not built yet cannot be hit.
			if (b.i == null) continue;
			b.i.transform.getTranslation(position);
			// Adding b.center moves the instance translation to the box's middle, which is the
			// sphere centre used in the test.
			position.add(b.center);  
			// Squared distances avoid a square root, and a box farther than the current best is
			// skipped before the sphere test; for example, with the best at 25 (5 units), a box at
			// 36 is skipped.
			float dist2=ray.origin.dst2(position);
			if (distance >= 0f && dist2 > distance)
				continue;
			 
			if (Intersector.intersectRaySphere(ray, position, b.radius, null))
			{
				result = b;
				distance = dist2;
			}
		} 
		return result;
	}
	
	@Override
	public boolean touchDown(int x, int y, int pointer, int button)
	{
		// Returning true stops the multiplexer from passing this touch on to camController.
		selected = getObject(x, y);
		return selected != null;
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer)
	{
		return selected != null;
	}

	@Override
	public boolean touchUp(int p1, int p2, int p3, int p4)
	{
		if (selected != null)
		{
			// Picks again at release, so a drag that ends over empty space or over another box
			// produces no click.
			if (selected == getObject(p1, p2) && listener != null)
				listener.onClick(selected);
			selected = null;
			return true;
		} 
		return false;
	}

	/**
     * Notified when a box is tapped so that it can be edited.
     */
	public interface BoxListener
	{
		void onClick(Box box);
	}
	
}
