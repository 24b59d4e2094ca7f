// Stand-in for the JSON serializer that print data uses for its log text; Gson does the work.
package com.kingdeeprint1.kingdeeprint1;

import com.google.gson.Gson;

public class ObjectSerializer {
    public String serialize(Object object) {
        return new Gson().toJson(object);
    }
}
