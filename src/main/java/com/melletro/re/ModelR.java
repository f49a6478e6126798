package com.melletro.re;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.badlogic.gdx.graphics.Texture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The model: a skin bitmap and its seven parts, each holding boxes.
 */
public class ModelR implements Parcelable{
	public static final File TMP_BITMAP = new File(Box.TEXTURE_TEMP, "tmp");
	public Bitmap skin;
	private final Part[] parts = new Part[Part.Type.values().length];

	public ModelR(int width, int height, int color){
		skin = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		skin.eraseColor(color);
		initParts();
	}

	private void initParts(){
		for(Part.Type t : Part.Type.values()) parts[t.ordinal()] = new Part(t);
	}

	public Part getPart(Part.Type type){
		return parts[type.ordinal()];
	}

	/**
	 * A new list, so the render loop can walk it while the UI thread edits the parts.
	 */
	public ArrayList<Box> getBoxs(){
		ArrayList<Box> boxs = new ArrayList<Box>();
		for(Part p : parts) boxs.addAll(p.boxs);
		return boxs;
	}

	/**
	 * Takes the new skin and re-cuts every box's textures.
	 */
	public void setSkin(Bitmap skin){
		this.skin = skin;
		updateAll();
	}

	/**
	 * Cuts each side of the box from the skin, in the unfolded-box layout at (uvx, uvy), with the
	 * face sizes that Box.createBoxModel gives each side.
	 */
	public HashMap<String,Bitmap> getBoxTexture(Box b){
		int u = b.uvx, v = b.uvy, w = b.xl, h = b.yl, d = b.zl;
		HashMap<String,Bitmap> map = new HashMap<String,Bitmap>();
		map.put("up", cut(u + d, v, w, d));
		map.put("down", cut(u + d + w, v, w, d));
		map.put("front", cut(u, v + d, d, h));
		map.put("right", cut(u + d, v + d, w, h));
		map.put("back", cut(u + d + w, v + d, d, h));
		map.put("left", cut(u + 2 * d + w, v + d, w, h));
		return map;
	}

	/**
	 * A length of 0 is cut 1 pixel thick; pixels outside the skin come out transparent.
	 */
	Bitmap cut(int x, int y, int w, int h){
		Bitmap b = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
		for(int i = 0; i < b.getWidth(); i++)
			for(int j = 0; j < b.getHeight(); j++)
				if(x + i >= 0 && y + j >= 0 && x + i < skin.getWidth() && y + j < skin.getHeight())
					b.setPixel(i, j, skin.getPixel(x + i, y + j));
		return b;
	}

	/**
	 * Re-cuts the box's textures and has it rebuilt on the next frame.
	 */
	public void update(Box b){
		b.map = getBoxTexture(b);
		b.ld = false;
	}

	public void updateAll(){
		for(Box b : getBoxs()) update(b);
	}

	public void setParent(Box b, Part.Type type){
		remove(b);
		getPart(type).add(b);
		update(b);
	}

	public void remove(Box b){
		for(Part p : parts) p.remove(b);
	}

	/**
	 * Empties every part, disposing what each box built.
	 */
	public void clear(){
		for(Box b : getBoxs()) b.dispose();
		for(Part p : parts) p.boxs.clear();
	}

	/**
	 * Writes the bitmap as a PNG named by the id into TMP_BITMAP and loads it as a texture.
	 */
	public static Texture bitmap2texture(Bitmap b, String id) throws IOException{
		TMP_BITMAP.mkdirs();
		File f = new File(TMP_BITMAP, id + ".png");
		FileOutputStream out = new FileOutputStream(f);
		try{
			out.write(Box.bitmapToByteArr(b));
		}finally{
			out.close();
		}
		return Box.getTexture(f);
	}

	public enum OutputFormat{
		RE("re"), JSON("json"), SKIN("png");

		private final String after;

		OutputFormat(String after){
			this.after = after;
		}

		public String getAfter(){
			return after;
		}
	}

	/**
	 * Writes the model in the format and closes the stream.
	 */
	public void output(OutputStream out, OutputFormat format) throws IOException, JSONException{
		try{
			if(format == OutputFormat.RE) DataUtils.writeParcel(this, out);
			else if(format == OutputFormat.JSON) out.write(toJson().toString().getBytes("UTF-8"));
			else out.write(Box.bitmapToByteArr(skin));
		}finally{
			out.close();
		}
	}

	private JSONObject toJson() throws JSONException{
		JSONArray bones = new JSONArray();
		for(Part p : parts){
			if(p.boxs.isEmpty()) continue;
			JSONArray cubes = new JSONArray();
			for(Box b : p.boxs){
				cubes.put(new JSONObject()
					.put("origin", new JSONArray().put(b.x).put(b.y).put(b.z))
					.put("size", new JSONArray().put(b.xl).put(b.yl).put(b.zl))
					.put("uv", new JSONArray().put(b.uvx).put(b.uvy)));
			}
			bones.put(new JSONObject().put("name", p.type.name()).put("cubes", cubes));
		}
		JSONObject geometry = new JSONObject()
			.put("texturewidth", skin.getWidth())
			.put("textureheight", skin.getHeight())
			.put("bones", bones);
		return new JSONObject().put("geometry.model", geometry);
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags){
		p.writeByteArray(Box.bitmapToByteArr(skin));
		for(Part part : parts) p.writeTypedList(part.boxs);
	}

	public ModelR(Parcel p){
		byte[] bs = p.createByteArray();
		skin = BitmapFactory.decodeByteArray(bs, 0, bs.length).copy(Bitmap.Config.ARGB_8888, true);
		initParts();
		for(Part part : parts){
			for(Box b : p.createTypedArrayList(Box.CREATOR)){
				part.add(b);
				b.map = getBoxTexture(b);
			}
		}
	}

	public static final Parcelable.Creator<ModelR> CREATOR = new Parcelable.Creator<ModelR>(){
		@Override
		public ModelR createFromParcel(Parcel p){
			return new ModelR(p);
		}

		@Override
		public ModelR[] newArray(int size){
			return new ModelR[size];
		}
	};
}
