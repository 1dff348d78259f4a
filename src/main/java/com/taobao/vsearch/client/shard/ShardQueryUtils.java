/*
 * Runs one query against a list of search servers and returns a single response. With several
 * servers it works in three rounds: each server first returns only ids, scores and sort values,
 * then these are merged into one ranked page, then full documents are fetched by id from the
 * shards that own them. Facet counts from all shards are summed. ResponseBuilder carries the
 * shared state between rounds (outgoing requests, responses, uniqueKey, resultIds, the result
 * list). LocalCommComponent runs the shard requests on the executor and hands back the finished
 * ones. With one server the query goes straight to it, and with none an empty response is
 * returned.
 */
package com.taobao.vsearch.client.shard;

import com.alibaba.common.lang.diagnostic.Profiler;
import com.taobao.vsearch.client.VSearchRequest;
import com.taobao.vsearch.client.VSearchServer;
import com.taobao.vsearch.client.VSearchServerException;
import com.taobao.vsearch.client.impl.cloud.CloudClient;
import com.taobao.vsearch.client.impl.cloud.Utils;
import com.taobao.vsearch.client.request.QueryRequest;
import com.taobao.vsearch.client.response.QueryResponse;
import com.taobao.vsearch.client.response.SimpleVSearchResponse;
import com.taobao.vsearch.common.VSearchDocument;
import com.taobao.vsearch.common.VSearchDocumentList;
import com.taobao.vsearch.common.VSearchException;
import com.taobao.vsearch.common.params.ModifiableVSearchParams;
import com.taobao.vsearch.common.params.VSearchParams;
import com.taobao.vsearch.common.util.NamedList;
import com.taobao.vsearch.common.util.StrUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.slf4j.Logger;

public class ShardQueryUtils {

    /**
     * Sort field name that parseSort maps to index document order instead of a stored field.
     */
    public final static String DOCID = "_docid_";

    /**
     * Splits a sort spec into its clauses.
     */
    public static final Pattern SORT_SEP = Pattern.compile(",");

    /**
     * Splits a field list on a comma or a single space. Repeated separators give empty tokens,
     * which never match a field name.
     */
    public static final Pattern SPLIT_LIST = Pattern.compile(",| ");

    /**
     * Boolean request parameter; when true, both the multi-server and single-server paths add a
     * debugShardInfo section listing the shard urls.
     */
    public static final String PARAM_SHARD_INFO="shardInfo";

    /**
     * Turns "field order, field order, ..." into a Lucene Sort, passing true as the reverse flag
     * for desc/top. For example, "price asc, score desc" gives [SortField("price", CUSTOM, false),
     * FIELD_SCORE]. Returns null for a null or empty spec, and for a spec that is only "score
     * desc", so callers fall back to plain score order.
     */
    public static Sort parseSort(String sortSpec) {
        if (sortSpec == null || sortSpec.length() == 0) {
            return null;
        }

        // A spec made only of commas splits to an empty array. A blank clause has no space, so it
        // is rejected below.
        String[] parts = SORT_SEP.split(sortSpec.trim());
        if (parts.length == 0) {
            return null;
        }
        SortField[] lst = new SortField[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            boolean top = true;
            int idx = part.indexOf(' ');
            // A clause with no space has no order word, so a bare field name such as "price" is
            // rejected.
            if (idx <= 0) {
                throw new VSearchException(VSearchException.ErrorCode.BAD_REQUEST, "Missing sort order.");
            }

            // The order is everything after the first space, trimmed, so extra spaces between the
            // field and the order are allowed.
            String order = part.substring(idx + 1).trim();
            if ("desc".equals(order) || "top".equals(order)) {
                top = true;
            } else if ("asc".equals(order) || "bottom".equals(order)) {
                top = false;
            } else {
                throw new VSearchException(VSearchException.ErrorCode.BAD_REQUEST, "Unknown sort order: " + order);
            }

            part = part.substring(0, idx).trim();
            if ("score".equals(part)) {
                if (top) {
                    if (parts.length == 1) {
                        // mergeIds treats a null Sort as FIELD_SCORE, so this still gives
                        // relevance order.
                        return null; // A sort of just "score desc" 
                    }
                    lst[i] = SortField.FIELD_SCORE;
                } else {
                    lst[i] = new SortField(null, SortField.SCORE, true);
                }
            } else if (DOCID.equals(part)) {
                lst[i] = new SortField(null, SortField.DOC, top);
            } else if ("$random".equals(part)) {
                lst[i] = new RandomSortField(top);
            } else {
                // Any other name becomes a CUSTOM field, ordered by the sort values the shards
                // return.
                lst[i] = new SortField(part, SortField.CUSTOM, top);
            }
        }
        return new Sort(lst);
    }

    /**
     * Folds the facet_fields of each shard response, in response order, into the first such list
     * that is found. Shards without facet_counts are skipped. If no shard had any, facet_fields is
     * null in the result. facet_queries is always an empty list.
     */
    public static NamedList<NamedList> mergeFacet(ResponseBuilder rb, Logger logger) {
        NamedList<NamedList<Number>> merged = null;
        for (ShardResponse srsp : rb.responses) {
            NamedList facet_count = (NamedList) srsp.getSolrResponse().getResponse().get("facet_counts");
            if (facet_count == null) {
                continue;
            }
            NamedList<NamedList<Number>> facet_fields = (NamedList) facet_count.get("facet_fields");
            merged = mergeFacetFields(facet_fields, merged);
        }
        NamedList<NamedList> ret = new NamedList<>();
        ret.add("facet_fields", merged);
        ret.add("facet_queries", new NamedList<>());
        return ret;
    }

    /**
     * Merges the second list into the first and returns the first, which is changed in place. A
     * field present in both has its counts summed through mergeFacetCounts, and a field only in
     * the second is appended. If either argument is null, the other one is returned.
     */
    public static NamedList<NamedList<Number>> mergeFacetFields(NamedList<NamedList<Number>> facet_fields1,
            NamedList<NamedList<Number>> facet_fields2) {
        if (facet_fields1 == null) {
            return facet_fields2;
        }
        if (facet_fields2 == null) {
            return facet_fields1;
        }
        for (Map.Entry<String, NamedList<Number>> entry : facet_fields2) {
            String key = entry.getKey();
            NamedList<Number> val = facet_fields1.get(key);
            if (val != null) {
                val = mergeFacetCounts(val, entry.getValue());
                // Writes the merged counts back at the first index holding this field name.
                facet_fields1.setVal(facet_fields1.indexOf(key, 0), val);
            } else {
                facet_fields1.add(key, entry.getValue());
            }
        }
        return facet_fields1;
    }

    /**
     * Sums counts per term into nl1 as long values. For example, {red:3} plus {red:2, blue:1}
     * gives {red:5, blue:1}. A term's value becomes a Long once it is summed, whatever number type
     * it had.
     */
    public static NamedList<Number> mergeFacetCounts(NamedList<Number> nl1, NamedList<Number> nl2) {
        if (nl1 == null) {
            return nl2;
        }
        if (nl2 == null) {
            return nl1;
        }
        for (Map.Entry<String, Number> entry : nl2) {
            String key = entry.getKey();
            Number num = nl1.get(key);
            if (num != null) {
                num = num.longValue() + entry.getValue().longValue();
                nl1.setVal(nl1.indexOf(key, 0), num);
            } else {
                nl1.add(key, entry.getValue());
            }
        }
        return nl1;
    }

    /**
     * Builds the requested page from the first-round shard results, without documents. Each shard
     * doc goes into a queue bounded at start+rows. The entries past start receive page positions
     * and are stored in rb.resultIds. rb._responseDocs is sized with null slots for returnDocs to
     * fill.
     */
    public static void mergeIds(ResponseBuilder rb, Logger logger) {
        Sort sort = parseSort(rb.sortSpec);
        SortField[] sortFields = null;
        if (sort != null) {
            sortFields = sort.getSort();
        } else {
            // With no explicit sort, documents are ranked by score alone.
            sortFields = new SortField[] { SortField.FIELD_SCORE };
        }

        // Maps each unique key value to the shard that first supplied it, so a document returned
        // by two shards is counted once.
        HashMap<Object, String> uniqueDoc = new HashMap<>();
        ShardFieldSortedHitQueue queue = new ShardFieldSortedHitQueue(sortFields, rb.start + rb.rows);
        long numFound = 0;
        Float maxScore = null;
        for (ShardResponse srsp : rb.responses) {
            NamedList<Object> response = srsp.getSolrResponse().getResponse();
            Object uniqueKeyValue = response.get("uniqueKey");
            String uniqueKey = uniqueKeyValue == null ? null : "" + uniqueKeyValue;
            // rb.uniqueKey ends up as the first non-null key name seen across the responses.
            if (rb.uniqueKey == null) {
                rb.uniqueKey = uniqueKey;
            }
            if (uniqueKey == null) {
                // A response without a uniqueKey is dropped completely, and its numFound is not
                // added to the total.
                logger.warn("miss uniqueKey response from={}, ignore this response", srsp.getShard());
                continue;
            }
            VSearchDocumentList docs = (VSearchDocumentList) response.get("response");

            // maxScore is the highest maxScore reported by any shard. It stays null if no shard
            // reports one.
            if (docs.getMaxScore() != null) {
                maxScore = (maxScore == null) ? (docs.getMaxScore().floatValue())
                        : Math.max(maxScore, docs.getMaxScore().floatValue());
            }
            numFound += docs.getNumFound();

            // Every document of this shard shares the shard's sort_values list, and orderInShard
            // records the document's index within that list and within the shard's result.
            NamedList sortFieldValues = (NamedList) (srsp.getSolrResponse().getResponse().get("sort_values"));
            for (int i = 0; i < docs.size(); i++) {
                VSearchDocument doc = docs.get(i);
                Object id = doc.getFieldValue(uniqueKey);
                String prevShard = uniqueDoc.put(id, srsp.getShard());
                if (prevShard != null) {
                    // duplicate detected
                    numFound--;
                    // always use the first encountered one
                    continue;
                }

                ShardDoc shardDoc = new ShardDoc();
                shardDoc.serverAndQuery = srsp.getShardRequest().getServerAndQuery();
                shardDoc.id = id;
                shardDoc.shard = srsp.getShard();
                shardDoc.orderInShard = i;
                Object scoreObj = doc.getFieldValue("score");
                if (scoreObj != null) {
                    if (scoreObj instanceof String) {
                        // Scores may come back as text and are parsed here.
                        shardDoc.score = Float.parseFloat((String) scoreObj);
                    } else {
                        shardDoc.score = (Float) scoreObj;
                    }
                }
                shardDoc.sortFieldValues = sortFieldValues;

                // Once the queue holds start+rows docs, an insert keeps only the more competitive
                // entries.
                queue.insertWithOverflow(shardDoc);
            }
        }

        // The queue now has 0 -> queuesize docs, where queuesize <= start + rows
        // So we want to pop the last documents off the queue to get
        // the docs offset -> queuesize
        int resultSize = queue.size() - rb.start;
        // For example, with start=20 and only 12 docs queued, 12-20 gives -8, which is clamped to
        // an empty page.
        resultSize = Math.max(0, resultSize); // there may not be any docs in range
        Map<Object, ShardDoc> resultIds = new HashMap<>();
        // Each pop takes the current last entry of the ranking, so positions are handed out from
        // resultSize-1 down to 0. With 15 queued and start=10, five pops fill positions 4 to 0,
        // and the 10 skipped docs stay in the queue.
        for (int i = resultSize - 1; i >= 0; i--) {
            ShardDoc shardDoc = queue.pop();

            shardDoc.positionInResponse = i;
            // The key is the id's string form, and returnDocs looks docs up the same way.
            resultIds.put(shardDoc.id.toString(), shardDoc);
        }

        VSearchDocumentList responseDocs = new VSearchDocumentList();
        if (maxScore != null) {
            responseDocs.setMaxScore(maxScore);
        }
        responseDocs.setNumFound(numFound);
        responseDocs.setStart(rb.start);

        // size appropriately
        for (int i = 0; i < resultSize; i++) {
            // Null placeholders let returnDocs set each document at its position. finish removes
            // any slot that is still null.
            responseDocs.add(null);
        }

        // save these results in our response rb
        rb.resultIds = resultIds;
        rb._responseDocs = responseDocs;
    }

    /**
     * Groups the page's ids by shard and queues one fetch request per shard. Each request copies
     * that shard's first-round params and drops sort, fsv and collapse.field. If mergeIds has not
     * set resultIds, nothing is queued and the next search round sends nothing.
     */
    public static void createRetrieveDocs(ResponseBuilder rb) {
        HashMap<String, Collection<ShardDoc>> shardMap = new HashMap<String, Collection<ShardDoc>>();
        if (rb.resultIds == null) {
            return;
        }

        for (ShardDoc sdoc : rb.resultIds.values()) {
            Collection<ShardDoc> shardDocs = shardMap.get(sdoc.shard);
            if (shardDocs == null) {
                shardDocs = new ArrayList<ShardDoc>();
                shardMap.put(sdoc.shard, shardDocs);
            }
            shardDocs.add(sdoc);
        }

        String uniqueKey = rb.uniqueKey;
        NamedList<Object> debugShardInfo = null;
        if (rb.params.getBool(PARAM_SHARD_INFO, false)) {
            debugShardInfo = new NamedList<>();
        }

        for (Collection<ShardDoc> shardDocs : shardMap.values()) {
            // Fetch the document, and return it
            ShardRequest sreq = new ShardRequest(rb);
            sreq.purpose = 64;
            // Every doc in a group came from the same shard url, so the first doc's client and
            // params serve the whole group.
            ShardDoc sd = shardDocs.iterator().next();
            sreq.cloudClient = sd.serverAndQuery.cloud;
            sreq.shards = new String[] { sd.shard };
            sreq.params = new ModifiableVSearchParams(sd.serverAndQuery.params);
            // Remove sorting information
            sreq.params.remove("sort");
            // Remove sorting scores bounding information
            sreq.params.remove("fsv");
            sreq.params.remove("collapse.field");

            // Only fetch the fields that have been requested.
            String fl = rb.params.get("fl");
            if (fl != null) {
                // assume a key field
                sreq.params.set("fl", new String[] { fl + ',' + uniqueKey });
            }
            ArrayList<String> ids = new ArrayList<String>(shardDocs.size());
            for (ShardDoc shardDoc : shardDocs) {
                ids.add(shardDoc.id.toString());
            }
            // The ids parameter lists every document this shard must return, joined with commas.
            sreq.params.add("ids", StrUtils.join(ids, ','));
            if (debugShardInfo != null) {
                NamedList<Object> s = new NamedList<>();
                s.add("url", sd.shard);
                s.add("ids", ids);
                // One "shard" entry per fetch request records its url and ids.
                debugShardInfo.add("shard", s);
            }
            rb.addRequest(sreq);
        }
        if (debugShardInfo != null) {
            rb.debugShardInfo = debugShardInfo;
        }
    }

    /**
     * Sends every queued request, in queue order, until rb.outgoing is empty. rb.responses is
     * replaced first, so results from an earlier round are not read together with this round's.
     * Each request's params are rewritten as a shard sub-request, and shards.qt, when given,
     * replaces qt.
     */
    public static void search(ResponseBuilder rb, LocalCommComponent comm) {
        rb.responses = new ArrayList<ShardResponse>();

        // all the current requests will be sent to the sub-shards.
        while (rb.outgoing.size() > 0) {
            ShardRequest sreq = rb.outgoing.remove(0);
            sreq.actualShards = sreq.shards;
            // A request aimed at ALL_SHARDS is resolved to every server url. actualShards decides
            // how many replies takeCompletedOrError waits for.
            if (sreq.actualShards == ShardRequest.ALL_SHARDS) {
                sreq.actualShards = rb.shards;
            }

            ModifiableVSearchParams params = sreq.params;

            params.remove("shards"); // not a top-level request
            params.remove("indent");
            params.remove("echoParams");
            params.set("isShard", true); // a sub (shard) request
            String shardHandler = params.get("shards.qt");
            if (shardHandler == null) {
                params.remove("qt");
            } else {
                params.set("qt", new String[] { shardHandler });
            }
            comm.submit(sreq);
        }
    }

    /**
     * Blocks until every submitted task has finished: takeCompletedOrError returns null only when
     * nothing is pending. Failed shard replies and ExecutionExceptions are logged or skipped
     * rather than aborting the query.
     */
    public static void takeResult(ResponseBuilder rb, LocalCommComponent comm, Logger logger) {
        while (true) {
            ShardResponse sresp = null;
            try {
                sresp = comm.takeCompletedOrError();
                if (sresp == null) {
                    break;
                }
                if (sresp.getException() != null) {
                    logger.warn("shard response has error => {}", sresp);
                    continue; // shard error
                }
            } catch (ExecutionException e) {
                continue;
            }
        }
    }

    /**
     * Queues the first-round request for one server. Each shard is asked for ids (plus score when
     * needed) from row 0 up to start+rows, so the merged top start+rows is complete. For example,
     * start=20 and rows=10 asks each shard for 30 rows. shards.start and shards.rows override
     * these when set. fsv=true requests the sort values used by the merge queue.
     */
    public static void createOneShardMainQuery(ResponseBuilder rb, ServerAndQuery sq) {
        ShardRequest sreq = new ShardRequest(rb);
        sreq.purpose = 4;

        // set the starting rows to 0 to shards because we have to do the
        // skip/rows ourselves.
        sreq.cloudClient = sq.cloud;
        sreq.originalParams = sq.params;
        sreq.params = new ModifiableVSearchParams(sq.params);

        sreq.params.remove("shards"); // not a top-level request

        if (rb.shards_start > -1) {
            sreq.params.set("start", rb.shards_start);
        } else {
            sreq.params.set("start", new String[] { "0" });
        }
        if (rb.shards_rows > -1) {
            // if the client set shards.rows set this explicity
            sreq.params.set("rows", rb.shards_rows);
        } else {
            sreq.params.set("rows", new String[] { "" + (rb.start + rb.rows) });
        }

        sreq.params.set("fsv", new String[] { "true" });
        // Scores are needed when ranking by score (no sort spec) or when the client listed score
        // in fl.
        if (rb.sortSpec == null || rb.isIncludesScore()) {
            sreq.params.set("fl", new String[] { "$uniqueKey,score" });
        } else {
            sreq.params.set("fl", new String[] { "$uniqueKey" });
        }
        // Stored fields are left for the fetch round.
        sreq.params.set("preFetchDoc", false); // not prefetch doc detail
        rb.addRequest(sreq);
    }

    /**
     * Places the fetched docs, then removes slots that no fetch filled and lowers numFound by one
     * for each, so the count matches the documents returned.
     */
    public static void finish(ResponseBuilder rb) {
        returnDocs(rb);
        Iterator<VSearchDocument> iter = rb._responseDocs.iterator();
        while (iter.hasNext()) {
            if (iter.next() == null) {
                // bad news, maybe deleted doc.
                iter.remove();
                rb._responseDocs.setNumFound(rb._responseDocs.getNumFound() - 1);
            }
        }
    }

    /**
     * For each document fetched in the last round, finds its ShardDoc by the id's string form and
     * stores the document at that page position. When the client asked for score, the first-round
     * score is copied onto the document, because the fetch request carried no sort.
     */
    public static void returnDocs(ResponseBuilder rb) {
        // Construct the response now that we have the needed shard data.
        // Use the VSearchDocumentList returned from each prior request to a shard
        // for the doc id.

        for (ShardResponse srsp : rb.responses) {
            boolean returnScores = rb.isIncludesScore();
            VSearchDocumentList docs = (VSearchDocumentList) srsp.getSolrResponse().getResponse().get("response");
            String keyFieldName = rb.uniqueKey;
            for (VSearchDocument doc : docs) {
                Object id = doc.getFieldValue(keyFieldName);
                ShardDoc sdoc = rb.resultIds.get(id.toString());
                if (returnScores) {
                    if (sdoc.score != null) {
                        doc.setField("score", sdoc.score);
                    }
                }
                rb._responseDocs.set(sdoc.positionInResponse, doc);
            }
        }
    }

    /**
     * Chooses the path by server count: more than one server uses the three-round merge, exactly
     * one is queried directly with its own params, and none gives an empty response.
     */
    public static QueryResponse query(List<ServerAndQuery> ccs, VSearchParams originalParams,
            Executor queryExecutor, Logger logger) throws VSearchServerException, IOException {

        if (ccs.size() > 1) {
            // query all zones/shards
            //////////////////////////////////////Phase 1//////////////////////////////////////////////
            NamedList<Object> response = new NamedList<>();
            long startTime = System.currentTimeMillis();
            LocalCommComponent comm =  new LocalCommComponent(queryExecutor);

            ResponseBuilder rb = new ResponseBuilder(originalParams);
            rb.sortSpec = originalParams.get("sort"); // compatible with the solr url param "sort"
            // sortRandom=true overrides any sort parameter with a random order.
            if (originalParams.getBool("sortRandom", false)) {
                rb.sortSpec = "$random desc";
            }
            rb.setIncludesScore(includesScore(originalParams));
            rb.shards = new String[ccs.size()];
            int shardIdx = 0;
            for (ServerAndQuery sq : ccs) {
                // rb.shards holds the server urls in list order, and one first-round request is
                // queued per server.
                rb.shards[shardIdx++] = sq.cloud.getUrl();
                createOneShardMainQuery(rb, sq);
            }            
            try {
                Profiler.enter("search get ids, servers=" + rb.outgoing.size());
                search(rb, comm);
                takeResult(rb, comm, logger);
            } finally {
                Profiler.release();
            }
            
            NamedList<NamedList> facetFields = null;
            //////////////////////////////////////Phase 2//////////////////////////////////////////////
            try {
                Profiler.enter("merge ids and create fetch docs query");
                // The order matters: mergeIds sets resultIds and uniqueKey, which
                // createRetrieveDocs needs, and both merges must read the first-round responses
                // before the next search call replaces rb.responses.
                mergeIds(rb, logger);
                facetFields = mergeFacet(rb, logger);
                createRetrieveDocs(rb);
            } finally {
                Profiler.release();
            }
            
            //////////////////////////////////////Phase 3//////////////////////////////////////////////
            try {
                Profiler.enter("search get docs, servers=" + rb.outgoing.size());
                // Sends the per-shard fetch requests built above and waits for all of them.
                search(rb, comm);
                takeResult(rb, comm, logger);
            } finally {
                Profiler.release();
            }
            
            QueryResponse qresp = new QueryResponse();
            try {
                Profiler.enter("finish query");
                // finish reads the fetch-round responses gathered in the step above.
                finish(rb);

                if (rb.debugShardInfo != null) {
                    response.add("debugShardInfo", rb.debugShardInfo);
                }
                response.add("response", rb._responseDocs);
                response.add("facet_counts", facetFields);

                qresp.setElapsedTime(System.currentTimeMillis() - startTime);

                // The header lists each server url once per entry in the list, while the set
                // collapses repeats for the server url string. QTime is the elapsed milliseconds
                // as an int.
                Set<String> sUrl = new HashSet<String>();
                NamedList<Object> header = new NamedList<>();
                for (ServerAndQuery sq : ccs) {
                    header.add("requestServer", sq.cloud.getUrl());
                    sUrl.add(sq.cloud.getUrl());
                }

                header.add("QTime", (int) qresp.getElapsedTime());
                response.add("responseHeader", header);
                qresp.setServerUrl(sUrl.toString());
                qresp.setResponse(response);
            } finally {
                Profiler.release();
            }
            return qresp;
        }

        if (ccs.size() == 1) {
            ServerAndQuery sq = ccs.get(0);
            String url = sq.cloud.getUrl();
            QueryResponse qr = null;
            try {
                Profiler.enter("query to " + url);
                VSearchServer server = sq.cloud.getServer();
                qr = server.query(sq.params, VSearchRequest.METHOD.POST);

                // In the single-server path, debugShardInfo holds one shard entry with only the
                // url.
                if (originalParams.getBool(PARAM_SHARD_INFO, false)) {
                    NamedList<Object> dsi = new NamedList<>();
                    NamedList<Object> s = new NamedList<>();
                    s.add("url", url);
                    dsi.add("shard", s);
                    qr.getResponse().add("debugShardInfo", dsi);
                }
            } catch (VSearchServerException e) {
                // A socket-level failure asks the client to maybeShutdown before the error is
                // rethrown. Other errors are rethrown unchanged.
                if (Utils.hasSocketException(e)) {
                    logger.error("url=" + url + " query error, maybe del from zookeeper node.", e);
                    sq.cloud.maybeShutdown();
                }
                throw e;
            } catch (IOException e) {
                if (Utils.hasSocketException(e)) {
                    logger.error("url=" + url + " query error, maybe del from zookeeper node.", e);
                    sq.cloud.maybeShutdown();
                }
                throw e;
            } finally {
                Profiler.release();
            }
            return qr;
        }

        // no servers to query
        QueryResponse qr = new QueryResponse();
        qr.setResponse(new NamedList());
        return qr;
    }

    /**
     * True only when one token of fl is exactly "score". For example, "id,score" and "* score"
     * match, while "scores" or a missing fl do not.
     */
    public static boolean includesScore(VSearchParams params) {
        // "fl" - "field list"
        String fl = params.get("fl");
        if (fl != null) {
            String[] fls = SPLIT_LIST.split(fl);
            if (fls != null) {
                for (String f : fls) {
                    if (f.equals("score")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs shard requests on the given executor through a completion service. The pending set
     * tracks futures that have not been taken yet, which tells takeCompletedOrError when to stop
     * and lists what cancelAll cancels.
     */
    public static class LocalCommComponent {
        CompletionService<ShardResponse> completionService;
        Set<Future<ShardResponse>> pending = new HashSet<Future<ShardResponse>>();

        public LocalCommComponent(Executor executor) {
            completionService = new ExecutorCompletionService<>(executor);
        }

        /**
         * Wraps the request in a task that always returns a ShardResponse. Any Throwable is caught
         * and stored with a response code: the exception's own code for a VSearchException,
         * otherwise -1. Elapsed time is recorded whether the call succeeds or fails.
         */
        public void submit(final ShardRequest sreq) {
            // now submit the request to each shard
            Callable<ShardResponse> task = new Callable<ShardResponse>() {
                @Override
                public ShardResponse call() throws Exception {
                    CloudClient cc = sreq.cloudClient;
                    ShardResponse srsp = new ShardResponse();
                    srsp.setShardRequest(sreq);
                    srsp.setShard(cc.getUrl());
                    SimpleVSearchResponse ssr = new SimpleVSearchResponse();
                    srsp.setSolrResponse(ssr);
                    long startTime = System.currentTimeMillis();
                    try {
                        VSearchServer server = cc.getServer();
                        QueryRequest req = new QueryRequest(sreq.params);
                        req.setMethod(VSearchRequest.METHOD.POST);
                        ssr.setResponse(server.request(req));
                    } catch (Throwable th) {
                        // A socket-level failure makes the client consider shutting down.
                        if (Utils.hasSocketException(th)) {
                            // maybe shutdown client due to socket connecting exception
                            cc.maybeShutdown();
                        }
                        srsp.setException(th);
                        if (th instanceof VSearchException) {
                            srsp.setResponseCode(((VSearchException) th).code());
                        } else {
                            srsp.setResponseCode(-1);
                        }
                    }
                    ssr.setElapsedTime(System.currentTimeMillis() - startTime);
                    return srsp;
                }
            };
            pending.add(completionService.submit(task));
        }

        /**
         * Takes finished tasks in completion order. A failed reply is returned at once. A
         * successful one is appended to its ShardRequest and returned only when that request holds
         * as many replies as it has actual shards. Returns null once nothing is pending. An
         * interrupt while waiting is rethrown as a SERVER_ERROR VSearchException.
         */
        public ShardResponse takeCompletedOrError() throws ExecutionException  {
            while (pending.size() > 0) {
                try {
                    Future<ShardResponse> future = completionService.take();
                    pending.remove(future);
                    ShardResponse rsp = future.get();
                    if (rsp.getException() != null) {
                        return rsp;
                    }
                    rsp.getShardRequest().addResponses(rsp);
                    if (rsp.getShardRequest().getResponses().size() == rsp.getShardRequest().actualShards.length) {
                        return rsp;
                    }
                } catch (InterruptedException e) {
                    throw new VSearchException(VSearchException.ErrorCode.SERVER_ERROR, e);
                } 
            }
            return null;
        }

        /**
         * Cancels each pending task with interruption. The pending set itself is left unchanged.
         */
        public void cancelAll() {
            for (Future<ShardResponse> future : pending) {
                future.cancel(true);
            }
        }
    }

}
