package contentserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the content web service (the WS*.json calls), which can't be had here: a small
 * HTTP server on 127.0.0.1 that answers each call from content.json in its data folder and from
 * the request's parameters, serves the other files of that folder (images, pages), and records
 * every request it is sent. The first path segment (live, staging, secure) names the endpoint.
 * "${server}" in the data stands for this server's own address.
 */
public class ContentServer
{
    private final ObjectMapper mapper = new ObjectMapper();
    private final File dataFolder;
    private final JsonNode content;
    private final HttpServer server;
    private final List<String> requests = new ArrayList<String>();
    private final Map<String, Set<String>> devices = new HashMap<String, Set<String>>();
    private int nextAd;

    public ContentServer(int port, File dataFolder) throws IOException
    {
        this.dataFolder = dataFolder;
        this.content = mapper.readTree(new File(dataFolder, "content.json"));
        for (JsonNode subscriber : content.path("subscribers"))
        {
            Set<String> phones = new HashSet<String>();
            for (JsonNode phone : subscriber.path("devices"))
                phones.add(phone.asText());
            devices.put(subscriber.path("subscriberId").asText(), phones);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    /**
     * Every request so far, as path and query, in the order received.
     */
    public synchronized List<String> getRequests()
    {
        return new ArrayList<String>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        synchronized (this)
        {
            requests.add(query == null ? path : path + "?" + query);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        JsonNode answer = name.startsWith("WS") ? answer(name, parse(query)) : null;
        byte[] body;
        String type = "application/json; charset=utf-8";
        if (answer != null)
        {
            body = mapper.writeValueAsString(answer).replace("${server}", "http://127.0.0.1:" + server.getAddress().getPort())
                    .getBytes(StandardCharsets.UTF_8);
        }
        else if (!name.startsWith("WS") && new File(dataFolder, name).isFile())
        {
            body = Files.readAllBytes(new File(dataFolder, name).toPath());
            type = name.endsWith(".png") ? "image/png" : "text/html; charset=utf-8";
        }
        else
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String query)
    {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private synchronized JsonNode answer(String call, Map<String, String> params)
    {
        String phoneId = params.get("phoneId");
        switch (call)
        {
            case "WSSubscriber.json":
                return subscribe(params.get("email"), phoneId);
            case "WSCollection.json":
                return collection(phoneId);
            case "WSFeed.json":
                ArrayNode feeds = mapper.createArrayNode();
                int batchSize = Integer.parseInt(params.getOrDefault("batchSize", "" + Integer.MAX_VALUE));
                for (JsonNode feed : content.path("feeds"))
                {
                    if (feeds.size() < batchSize)
                        feeds.add(feed);
                }
                return list(feeds);
            case "WSAdvertisement.json":
                return advertisement(params);
            case "WSArticle.json":
                return articles(params);
            case "WSDocument.json":
                JsonNode document = content.path("documents").get("" + params.get("docUrl"));
                return document;
            case "WSInAppProductList.json":
                JsonNode products = content.path("products").get("" + params.get("store"));
                return products == null ? null : mapper.createObjectNode().set("products", products);
            case "WSAudit.json":
            case "WSBugReport.json":
            case "WSPushToken.json":
                return mapper.createObjectNode().put("status", "success");
            default:
                return null;
        }
    }

    private JsonNode subscriber(String key, String value)
    {
        for (JsonNode subscriber : content.path("subscribers"))
        {
            if (subscriber.path(key).asText().equalsIgnoreCase(value))
                return subscriber;
        }
        return null;
    }

    /**
     * Registers the phone with the subscriber of that e-mail, unless its devices are at the limit.
     */
    private JsonNode subscribe(String email, String phoneId)
    {
        ObjectNode answer = mapper.createObjectNode().put("status", "failure").put("message", "notFound");
        JsonNode subscriber = subscriber("email", email);
        answer.put("foundExistingSubscriber", subscriber != null);
        if (subscriber == null)
            return answer;
        Set<String> phones = devices.get(subscriber.path("subscriberId").asText());
        if (!phones.contains(phoneId) && phones.size() >= subscriber.path("deviceLimit").asInt())
            return answer.put("message", "deviceLimitReached");
        phones.add(phoneId);
        return answer.put("status", "success").put("message", "").put("subscriberId", subscriber.path("subscriberId").asText());
    }

    /**
     * The collection, with the id of the subscriber that this phone is registered with and the
     * documents that subscriber is entitled to.
     */
    private JsonNode collection(String phoneId)
    {
        ObjectNode collection = content.path("collection").deepCopy();
        for (Map.Entry<String, Set<String>> registered : devices.entrySet())
        {
            if (!registered.getValue().contains(phoneId))
                continue;
            collection.put("subscriberId", registered.getKey());
            JsonNode entitled = subscriber("subscriberId", registered.getKey()).path("documents");
            for (JsonNode document : collection.path("documents"))
            {
                for (JsonNode url : entitled)
                {
                    if (url.asText().equals(document.path("url").asText()))
                        ((ObjectNode) document).put("entitled", true);
                }
            }
        }
        return collection;
    }

    /**
     * The sponsored ad, all ads, or else the next of the other ads in turn.
     */
    private JsonNode advertisement(Map<String, String> params)
    {
        if ("all".equals(params.get("returntype")))
            return list(content.path("ads"));
        boolean sponsored = "sponsored".equals(params.get("type"));
        List<JsonNode> ads = new ArrayList<JsonNode>();
        for (JsonNode ad : content.path("ads"))
        {
            if (sponsored == "sponsored".equals(ad.path("type").asText()))
                ads.add(ad);
        }
        if (ads.isEmpty())
            return mapper.createObjectNode();
        return sponsored ? ads.get(0) : ads.get(nextAd++ % ads.size());
    }

    /**
     * The document's articles, without bodies when includeContents is false, or the one article
     * asked for.
     */
    private JsonNode articles(Map<String, String> params)
    {
        ArrayNode articles = mapper.createArrayNode();
        for (JsonNode article : content.path("articles").path("" + params.get("docUrl")))
        {
            if (article.path("articleId").asText().equals(params.get("articleId")))
                return mapper.createObjectNode().set("ArticleData", article);
            ObjectNode copy = article.deepCopy();
            if ("false".equals(params.get("includeContents")))
                copy.remove("articleBody");
            articles.add(copy);
        }
        return params.containsKey("articleId") ? null : list(articles);
    }

    private JsonNode list(JsonNode items)
    {
        return mapper.createObjectNode().set("linked-list", items);
    }
}
