package com.pelvofen.mailapplib.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

// CORE SKELETON (issue 10 fills it): splits long text into watch-sized chunks.
class TextSplitter {
    TextSplitter(Context context) {
    }

    List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        parts.add(text);
        return parts;
    }
}
