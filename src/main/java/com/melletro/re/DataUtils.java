package com.melletro.re;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataUtils{
	/**
	 * Removes a file or a whole folder; nothing happens when it is missing.
	 */
	public static void delete(File f){
		File[] fs = f.listFiles();
		if(fs != null)
			for(File c : fs) delete(c);
		f.delete();
	}

	public static void writeParcel(Parcelable value, OutputStream out) throws IOException{
		Parcel p = Parcel.obtain();
		try{
			p.writeValue(value);
			out.write(p.marshall());
		}finally{
			p.recycle();
		}
	}

	/**
	 * Reads the stream whole and returns what writeParcel wrote. Bytes that hold no Parcelable
	 * give an IOException.
	 */
	public static Parcelable readParcel(InputStream in) throws IOException{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try{
			byte[] buf = new byte[8192];
			for(int n; (n = in.read(buf)) != -1;) bytes.write(buf, 0, n);
		}finally{
			in.close();
		}
		byte[] bs = bytes.toByteArray();
		Parcel p = Parcel.obtain();
		try{
			p.unmarshall(bs, 0, bs.length);
			p.setDataPosition(0);
			Object value = p.readValue(DataUtils.class.getClassLoader());
			if(!(value instanceof Parcelable)) throw new IOException("no parcel in the data");
			return (Parcelable) value;
		}catch(RuntimeException | AssertionError e){
			// Foreign bytes fail as a RuntimeException, or as an AssertionError where the
			// Parcel is not the device's native one.
			throw new IOException(e);
		}finally{
			p.recycle();
		}
	}
}
