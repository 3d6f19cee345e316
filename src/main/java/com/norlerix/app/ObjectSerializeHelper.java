/*
 * Caches data in the app's private files. Strings are stored as raw bytes under "cache_" plus the
 * key plus ".data", and Serializable objects are written with Java serialization under the given
 * file name. isCacheDataFailure judges freshness by the file's modification time. readObject
 * returns null for anything missing or unreadable, and deletes the file when its class no longer
 * matches.
 */
package com.norlerix.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 序列化助手
 */
public class ObjectSerializeHelper
{
	// 1小时
	private static final int CACHE_TIME = 60 * 60000;

	/**
	 * 判断缓存是否为空或者过期
	 * 
	 * @param context
	 *            上下文
	 * @param cachefile
	 *            缓存文件名称
	 * @return 是否为空或者过期
	 */
	public boolean isCacheDataFailure(Context context, String cachefile)
	{
		// True when the file is missing or was last modified more than CACHE_TIME (3,600,000 ms)
		// ago: 61 minutes gives true, while exactly 60 minutes gives false because the test is
		// strict.
		boolean failure = false;
		File data = context.getFileStreamPath(cachefile);
		if (data.exists() && (System.currentTimeMillis() - data.lastModified()) > CACHE_TIME)
		{
			failure = true;
		}
		else if (!data.exists())
		{
			failure = true;
		}
		return failure;
	}

	/**
	 * 写入缓存
	 * 
	 * @param key
	 * @param value
	 * @throws IOException
	 */
	public static void setDiskCache(Context context, String key, String value)
			throws IOException
	{
		FileOutputStream fos = null;
		try
		{
			// MODE_PRIVATE replaces any earlier content; getBytes here and new String in
			// getDiskCache both use the platform default charset.
			fos = context.openFileOutput("cache_" + key + ".data", Context.MODE_PRIVATE);
			fos.write(value.getBytes());
			fos.flush();
		}
		finally
		{
			try
			{
				// If openFileOutput threw, fos is null; the resulting exception is swallowed so
				// the original error reaches the caller.
				fos.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * 获取当前缓存
	 * 
	 * @param key
	 * @throws IOException
	 */
	public static String getDiskCache(Context context, String key)
			throws IOException
	{
		FileInputStream fis = null;
		try
		{
			// A missing key throws FileNotFoundException to the caller rather than returning null.
			fis = context.openFileInput("cache_" + key + ".data");
			byte[] datas = new byte[fis.available()];
			fis.read(datas);
			return new String(datas);
		}
		finally
		{
			try
			{
				fis.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * 保存对象
	 * 
	 * @param context
	 *            上下文
	 * @param ser
	 *            序列化对象
	 * @param file
	 *            缓存文件名称
	 */
	public static boolean saveObject(Context context, Serializable ser,
			String file)
	{
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try
		{
			// Returns false on any failure, including an object graph with a member that cannot be
			// serialized.
			fos = context.openFileOutput(file, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(ser);
			oos.flush();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			try
			{
				// Closing oos also closes fos, so the second close does nothing or fails quietly.
				oos.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				fos.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * 缓存数据是否可读取
	 * 
	 * @param context
	 *            上下文
	 * @param cachefile
	 *            缓存文件名称
	 */
	public static boolean isReadDataCache(Context context, String cachefile)
	{
		// Decides by fully deserializing the file, so it costs as much as readObject itself.
		return readObject(context, cachefile) != null;
	}

	/**
	 * 缓存数据是否存在
	 * 
	 * @param context
	 *            上下文
	 * @param cachefile
	 *            缓存文件名称
	 */
	private static boolean isExistDataCache(Context context, String cachefile)
	{
		boolean exist = false;
		File data = context.getFileStreamPath(cachefile);
		if (data.exists())
		{
			exist = true;
		}
		return exist;
	}

	/**
	 * 读取对象
	 * 
	 * @param context
	 *            上下文
	 * @param file
	 *            缓存文件名称
	 * @return 序列化的对象数据
	 */
	public static Serializable readObject(Context context, String file)
	{
		if (!isExistDataCache(context, file))
			return null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try
		{
			fis = context.openFileInput(file);
			ois = new ObjectInputStream(fis);
			return (Serializable) ois.readObject();
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// 反序列化失败 - 删除缓存文件
			if (e instanceof InvalidClassException)
			{
				// Only an incompatible class change removes the file; a corrupt stream or any
				// other error leaves it in place for the next read.
				File data = context.getFileStreamPath(file);
				data.delete();
			}
		}
		finally
		{
			try
			{
				ois.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				fis.close();
			}
			catch (Exception e)
			{
			}
		}
		return null;
	}
}
