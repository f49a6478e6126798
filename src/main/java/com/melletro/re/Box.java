/*
 * Holds one box-shaped piece of a model: its integer position and size, a bitmap for each side,
 * and the libGDX model built from them. render() rebuilds the model only while ld is false. It
 * does this through createBoxModel(), which first runs convert() to turn the side bitmaps into
 * textures. Afterwards render() places the instance and caches its bounds. setTexture() clears ld
 * so that the next render() rebuilds. Only the nine ints pass through a Parcel.
 */
package com.melletro.re;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Parcel;
import android.os.Parcelable;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class Box implements Parcelable
{
    public static float S = 1;
    /**
     * Side names that match the keys createBoxModel() looks up in textures.
     */
    public static final String[] SIDES = new String[]{"front", "back", "left","right", "up", "down"};
    public static final int ATTRS = Usage.Position | Usage.TextureCoordinates;
    public static final File TEXTURE_TEMP = new File("/sdcard/Android/data/com.melletro.re/");
    public Model model;
    public ModelInstance i;
    public Vector3 center = new Vector3();
    /**
     * Set true when a side bitmap changes, and set false once convert() has run, whether or not it
     * failed.
     */
    public boolean ldTexture = true;
	public BoundingBox bbox = new BoundingBox();
	public float radius;
	public HashMap<String,Bitmap> map = new HashMap<String,Bitmap>();
	public HashMap<String,Texture> textures = new HashMap<String,Texture>();
	/**
	 * False means the next render() must rebuild the model; it becomes true after a build and is
	 * cleared again by setTexture().
	 */
	public boolean ld = false;
	public Part.Type parent;
	public int index,uvx=0,uvy=0;
    public int x,y,z,xl,yl,zl;
    /**
     * Fields are set only when map holds exactly six entries. Otherwise every int stays 0, parent
     * stays null, and map stays the empty one from its initializer.
     */
    public Box(int x,int y,int z,int xl,int yl,int zl,HashMap<String,Bitmap> map,Part.Type parent){
		if(map.size()==6){
		    this.x = x;
			this.y = y;
			this.z = z;
			this.xl = xl;
			this.yl = yl;
			this.zl = zl;
			this.map = map;
			this.parent = parent;
		}
    }

    public Box(int x,int y,int z,int xl,int yl,int zl,Part.Type parent){
        this.x = x;
        this.y = y;
        this.z = z;
        this.xl = xl;
        this.yl = yl;
        this.zl = zl;
        this.parent = parent;
    }
    /**
     * Builds six textured quads spanning x from 0 to -width, y from 0 to height and z from 0 to
     * -depth. For example, 4, 2, 3 spans x -4..0, y 0..2 and z -3..0. Each part is named after its
     * side, and every normal passed is zero.
     */
    public Model createBoxModel(float width, float height, float depth){
		float xl = -width;
		float yl = -depth;
		// The textures must be filled before the materials below read them. A side with no entry gets a
		// null diffuse texture.
		convert();
		ModelBuilder modelBuilder = new ModelBuilder();
		modelBuilder.begin();
		MeshPartBuilder temp = modelBuilder.part("right",GL20.GL_TRIANGLES,ATTRS,new Material(TextureAttribute.createDiffuse(textures.get("right"))));
		temp.rect(0,0,yl,xl,0,yl,xl,height,yl,0,height,yl, 0,0,0);
		temp = modelBuilder.part("back",GL20.GL_TRIANGLES,ATTRS,new Material(TextureAttribute.createDiffuse(textures.get("back"))));
		temp.rect(xl,0,yl,xl,0,0,xl,height,0,xl,height,yl,0,0,0);
		temp = modelBuilder.part("front",GL20.GL_TRIANGLES,ATTRS,new Material(TextureAttribute.createDiffuse(textures.get("front"))));
		temp.rect(0,0,0,0,0,yl,0,height,yl,0,height,0,0,0,0);
		temp = modelBuilder.part("up",GL20.GL_TRIANGLES,ATTRS,new Material(TextureAttribute.createDiffuse(textures.get("up"))));
		temp.rect(0,height,0,0,height,yl,xl,height,yl,xl,height,0,0,0,0);
		temp = modelBuilder.part("down",GL20.GL_TRIANGLES,ATTRS,new Material(TextureAttribute.createDiffuse(textures.get("down"))));
		temp.rect(xl,0,0,xl,0,yl,0,0,yl,0,0,0,0,0,0);
		temp = modelBuilder.part("left",GL20.GL_TRIANGLES,ATTRS,new Material(TextureAttribute.createDiffuse(textures.get("left"))));
		temp.rect(xl,0,0,0,0,0,0,height,0,xl,height,0,0,0,0);
		return modelBuilder.end();
    }
	
	/**
	 * Has effect only once a model exists; the bitmap is converted and the model rebuilt on the
	 * next render().
	 */
	public void setTexture(String part,Bitmap bmp){
		if(model!=null){
			map.put(part, bmp);
			ld = false;
			ldTexture = true;
		}
	}
	
	/**
	 * Every bitmap in map, not only changed ones, becomes a new texture keyed by side, with
	 * id(part) passed as its name. If a conversion throws, the textures made before the failure
	 * stay in textures.
	 */
	public void convert(){
		try
		{
			for(String part:map.keySet()){
				textures.put(part, ModelR.bitmap2texture(map.get(part),id(part)));
			}
			ldTexture = false;
		}
		catch (IOException e)
		{
			CreateRenderActivity.cx().ui.toast("Error while compressing bitmap: "+e.toString());
			ldTexture = false;
		}
	}
	/**
	 * For index 2 and side "up", this gives the parent's enum name followed by "_2_up".
	 */
	public String id(String name){
		return parent.name()+"_"+index+"_"+name;
	}
	
	public static void clearCache(){
		DataUtils.delete(TEXTURE_TEMP);
	}
	
	public void render(){
		if(!ld){
			// The model and textures built before are let go first.
			dispose();
			model = createBoxModel(xl*S,yl*S,zl*S);
			i = new ModelInstance(model);
			i.calculateBoundingBox(bbox);
			center = bbox.getCenter(new Vector3());
			// Radius is half the box diagonal: sizes 4, 2, 3 with S=1 give sqrt(29)/2, about 2.69.
			radius = bbox.getDimensions(new Vector3()).len()/2f;
			// Position is negated on x and z, matching the model's extent toward negative x and z.
			i.transform.setToTranslation(-x*S,y*S,-z*S);
			ld = true;
		}
	}
	
	/**
	 * Disposes the model and textures that render() built.
	 */
	public void dispose(){
		if(model!=null) model.dispose();
		for(Texture t:textures.values()) t.dispose();
	}
	
	public Texture getTexture(String part){
		return textures.get(part);
	}
	
	public static Texture getTexture(File f){
		return new Texture(new FileHandle(f));
	}
	
	public TextureAttribute getTextureAttr(String part){
		return TextureAttribute.createDiffuse(getTexture(part));
	}
	
	public static TextureAttribute getTextureAttr(File f){
		return TextureAttribute.createDiffuse(getTexture(f));
	}
	
    public ModelInstance getInstance(){
        return i;
    }
    
	/**
	 * The copy refers to this box's own bitmap map, has no model or textures, and builds them on
	 * its first render() since ld starts false.
	 */
	public Box copy(){
	    Box b = new Box(x,y,z,xl,yl,zl,parent);
	    b.map = map;
		b.index = index;
		b.uvx = uvx;
		b.uvy = uvy;
		return b;
	}
	
	
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	public static byte[] bitmapToByteArr(Bitmap b){
		ByteArrayOutputStream arr = new ByteArrayOutputStream();
		b.compress(CompressFormat.PNG,100,arr);
		return arr.toByteArray();
	}
	/**
	 * Writes nine ints in the exact order the Parcel constructor reads them, so both places must
	 * change together.
	 */
	@Override
	public void writeToParcel(Parcel p1, int p2)
	{
		p1.writeInt(x);
		p1.writeInt(y);
		p1.writeInt(z);
		p1.writeInt(xl);
		p1.writeInt(yl);
		p1.writeInt(zl);
		p1.writeInt(uvx);
		p1.writeInt(uvy);
		p1.writeInt(index);
		System.gc();
	}
	
	/**
	 * Starts with an empty bitmap map and leaves parent unset, since neither is in the parcel.
	 */
	public Box(Parcel p){
		map = new HashMap<String,Bitmap>();
		x = p.readInt();
		y = p.readInt();
		z = p.readInt();
		xl = p.readInt();
		yl = p.readInt();
		zl = p.readInt();
		uvx = p.readInt();
		uvy = p.readInt();
		index = p.readInt();
		System.gc();
	}
    
    public static final Parcelable.Creator<Box> CREATOR = new Parcelable.Creator<Box>(){
		@Override
		public Box createFromParcel(Parcel p1)
		{
			return new Box(p1);
		}

		@Override
		public Box[] newArray(int p1)
		{
			return new Box[p1];
		}
	};
}
