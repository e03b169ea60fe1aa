package com.pelvofen.mailapplib.fragment;

import android.os.Parcel;
import android.os.Parcelable;

// CORE SKELETON (issue 9 fills it): the popup's UI, with its Parcelable model.
public class PopupFragment extends android.support.v4.app.i {

    public static class Model implements Parcelable {
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        public static final Creator<Model> CREATOR = new Creator<Model>() {
            @Override
            public Model createFromParcel(Parcel in) {
                return new Model();
            }

            @Override
            public Model[] newArray(int size) {
                return new Model[size];
            }
        };
    }
}
