/*
 * City model used both as a database row and as a Parcelable passed between components. The six
 * data fields travel through the parcel in a fixed order, while the row id stays local.
 */
package com.dalvotor.yellowpages.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * One entry of the city list (asset city_yellow.txt or CITY_LIST). Rows are found by "code".
 */
@Table(name = "city_list")
public class CityEntity implements Parcelable {

	/**
	 * 数据库主键
	 */
	@Id
	private int id;
	private String name;
	private String code;
	private String letter;// 首字母，"#"为热门城市
	private int isHot;
	private int hasNext;
	private int price;

	public CityEntity() {
	}

	public CityEntity(String name, String code, String letter, int isHot, int hasNext, int price) {
		this.name = name;
		this.code = code;
		this.letter = letter;
		this.isHot = isHot;
		this.hasNext = hasNext;
		this.price = price;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}

	public int getIsHot() {
		return isHot;
	}

	public void setIsHot(int isHot) {
		this.isHot = isHot;
	}

	public int getHasNext() {
		return hasNext;
	}

	public void setHasNext(int hasNext) {
		this.hasNext = hasNext;
	}

	public int getPrice() {
		return price;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are parceled.
		return 0;
	}

	/**
	 * Read order must match writeToParcel. The database id is not parceled.
	 */
	public static final Creator<CityEntity> CREATOR = new Creator<CityEntity>() {

		@Override
		public CityEntity[] newArray(int size) {
			return new CityEntity[size];
		}

		@Override
		public CityEntity createFromParcel(Parcel source) {
			// The arguments follow the constructor order name, code, letter, isHot, hasNext,
			// price, which is the order writeToParcel writes; a parceled copy ends up with id 0.
			return new CityEntity(source.readString(), source.readString(), source.readString(), source.readInt(),
					source.readInt(), source.readInt());
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.code);
		dest.writeString(this.letter);
		dest.writeInt(this.isHot);
		dest.writeInt(this.hasNext);
		dest.writeInt(this.price);
	}

}
