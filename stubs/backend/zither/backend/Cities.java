/* Stand-in for the app's backend server (the real one cannot be had): the open cities. A small list of
   real Chinese cities (administrative code, centre longitude/latitude) grouped by region, in the shape
   PFCityActivity.Cities / City read. */
package zither.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class Cities {

    private static final String[][] REGIONS = {
        {"华北", "北京,110100,116.407526,39.904030", "天津,120100,117.200983,39.084158",
                "石家庄,130100,114.514891,38.042309", "太原,140100,112.548879,37.870590"},
        {"东北", "沈阳,210100,123.431474,41.805698", "大连,210200,121.614682,38.914003",
                "长春,220100,125.323544,43.817071", "哈尔滨,230100,126.534967,45.803775"},
        {"华东", "上海,310100,121.473701,31.230416", "南京,320100,118.796877,32.060255",
                "苏州,320500,120.585315,31.298886", "杭州,330100,120.155070,30.274084",
                "合肥,340100,117.227239,31.820587", "福州,350100,119.296494,26.074508",
                "厦门,350200,118.089425,24.479834", "济南,370100,117.120098,36.651200",
                "青岛,370200,120.382639,36.067082"},
        {"华中", "郑州,410100,113.625368,34.746599", "武汉,420100,114.305393,30.593099",
                "长沙,430100,112.938814,28.228209", "南昌,360100,115.858198,28.682892"},
        {"华南", "广州,440100,113.264385,23.129112", "深圳,440300,114.057868,22.543099",
                "南宁,450100,108.366543,22.817002", "海口,460100,110.198293,20.044001"},
        {"西南", "重庆,500100,106.551556,29.563009", "成都,510100,104.066541,30.572269",
                "贵阳,520100,106.630153,26.647661", "昆明,530100,102.832891,24.880095"},
        {"西北", "西安,610100,108.940175,34.341568", "兰州,620100,103.834303,36.061089",
                "乌鲁木齐,650100,87.616848,43.825592"},
    };

    JsonObject handle(String key, Backend.Req r) {
        if (!key.equals("GET /api/location/cities")) {
            return null;
        }
        JsonArray groups = new JsonArray();
        int id = 1;
        for (String[] region : REGIONS) {
            JsonArray cities = new JsonArray();
            for (int i = 1; i < region.length; i++) {
                String[] f = region[i].split(",");
                JsonObject c = new JsonObject();
                c.addProperty("id", String.valueOf(id++));
                c.addProperty("name", f[0]);
                c.addProperty("code", f[1]);
                c.addProperty("longitude", f[2]);
                c.addProperty("latitude", f[3]);
                cities.add(c);
            }
            JsonObject g = new JsonObject();
            g.addProperty("title", region[0]);
            g.add("cities", cities);
            groups.add(g);
        }
        JsonObject o = Backend.ok();
        o.add("cities", groups);
        return o;
    }
}
