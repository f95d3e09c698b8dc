/*
 * Ranks candidate rows against a search query and fills a target list with the rows that score
 * high enough. searchTopics scores each row by summing MatchScore points from its title and,
 * depending on the row's object type, from its body areas, keywords or category. The compare
 * helpers share the word-boundary regex tests and splitAndOmit. The rank is written onto each
 * superset row, rows reaching MINIMUM_TOPIC_SCORE are merged into the target without duplicate
 * ids, and the result is sorted by ScoreAndTitleComparator.
 */
package com.velvetro.ccframework.adapter.sc

import android.text.TextUtils
import android.util.Log
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.symptomchecker.data.content.SCFirstAid
import com.velvetro.ccframework.symptomchecker.data.content.SCPAMTitle
import com.velvetro.ccframework.symptomchecker.data.content.SCTitle
import java.util.Collections
import java.util.regex.Pattern

class ACSearch {

    /**
     * Each match kind carries a fixed point value, and a row's rank is the plain sum of the values
     * it collects. toString gives the label and value() gives the points.
     */
    private enum class MatchScore(private val stringValue: String, private val scoreValue: Int) {
        WHOLE_QUERY_TITLE_EXACT_MATCH("WholeQueryTitleExactMatch", 100),
        WHOLE_QUERY_TITLE_START_MATCH("WholeQueryTitleStartMatch", 9),
        PART_QUERY_TITLE_EXACT_MATCH("PartQueryTitleExactMatch", 3),
        PART_QUERY_TITLE_START_MATCH("PartQueryTitleStartMatch", 2),
        PART_QUERY_BODY_AREA_EXACT_MATCH("PartQueryBodyAreaExactMatch", 6),
        PART_QUERY_BODY_AREA_START_MATCH("PartQueryBodyAreaStartMatch", 5),
        WHOLE_QUERY_KEYWORD_EXACT_MATCH("WholeQueryKeywordExactMatch", 6),
        WHOLE_QUERY_KEYWORD_START_MATCH("WholeQueryKeywordStartMatch", 3),
        PART_QUERY_KEYWORD_EXACT_MATCH("PartQueryKeywordExactMatch", 2),
        PART_QUERY_KEYWORD_START_MATCH("PartQueryKeywordStartMatch", 1),
        WHOLE_QUERY_CATEGORY_EXACT_MATCH("WholeQueryCategoryExactMatch", 9),
        WHOLE_QUERY_CATEGORY_START_MATCH("WholeQueryCategoryStartMatch", 8),
        PART_QUERY_CATEGORY_EXACT_MATCH("PartQueryCategoryExactMatch", 6),
        PART_QUERY_CATEGORY_START_MATCH("PartQueryCategoryStartMatch", 3);

        override fun toString(): String {
            return stringValue
        }

        fun value(): Int {
            return scoreValue
        }
    }

    /**
     * splitAndOmit compares these case-sensitively, so only lowercase query words are dropped as
     * stop words.
     */
    private val stopWords = arrayOf("after", "and", "are", "around", "before", "ever", "for",
            "got", "had", "have", "her", "hers", "him", "his", "mine", "over", "some", "the",
            "upon", "when")

    fun searchTopics(query: String, supersetRows: List<CCRowData>, targetRows: MutableList<CCRowData>) {
        Log.d(TAG, "query=$query")
        // The target is cleared first, so a query shorter than MINIMUM_QUERY_LENGTH returns with
        // an empty target list.
        targetRows.clear()

        if (query.length >= MINIMUM_QUERY_LENGTH) {
            for (row in supersetRows) {
                val obj = row.getObject()
                var titleScores = compareQueryToTitle(query, row.text)
                var bodyAreaScores = ArrayList<MatchScore>()
                var keywordScores = ArrayList<MatchScore>()
                var categoryScores = ArrayList<MatchScore>()

                // Rows whose object is none of these types are scored on their title alone.
                when (obj) {
                    is SCTitle -> {
                        bodyAreaScores = compareQueryToBodyAreas(query, obj.bodyAreas)
                        keywordScores = compareQueryToKeywords(query, obj.keywords)
                    }
                    is SCPAMTitle -> {
                        val category: String
                        // A null category becomes empty text, which no query of at least three
                        // characters can match.
                        category = obj.category ?: ""
                        categoryScores = compareQueryToCategory(query, category)
                    }
                    is SCFirstAid ->
                        keywordScores = compareQueryToKeywords(query, obj.keywords)
                }

                val matchScores = ArrayList<MatchScore>()
                matchScores.addAll(titleScores)
                matchScores.addAll(bodyAreaScores)
                matchScores.addAll(keywordScores)
                matchScores.addAll(categoryScores)

                // The rank is stored on the superset row itself, even when the row is not kept.
                // Example: the query "back ache" against the title "Lower back pain" misses both
                // whole-query tests. "back" is a whole word there and scores 3, while "ache" is
                // not found, so the rank is 3 and the row passes the minimum of 2.
                row.rank = scoreMatches(matchScores)

                // A single part-keyword start match, worth 1 point, is not enough on its own to
                // pass this threshold.
                if (row.rank >= MINIMUM_TOPIC_SCORE) {
                    addUnique(row, targetRows)
                }
            }

            Collections.sort(targetRows, ScoreAndTitleComparator())
        }
    }

    /**
     * Does a linear scan by id. An existing row with the same id is replaced in place only when
     * the new rank is strictly higher, so on a tie the first row seen stays.
     */
    private fun addUnique(row: CCRowData, targetRows: MutableList<CCRowData>) {
        for (i in 0 until targetRows.size) {
            val rowInList = targetRows[i]
            if (rowInList.id == row.id) {
                if (rowInList.rank < row.rank) {
                    targetRows[i] = row
                }
                return
            }
        }

        targetRows.add(row)

        return
    }

    /**
     * True when findThis begins any word in inThat, not only the start of the string. A null
     * inThat matches nothing.
     */
    private fun isStartsWithMatch(findThis: String, inThat: String?): Boolean {
        // The search text is matched literally, not as a regular expression
        val queryPattern = "\\b${Pattern.quote(findThis)}"
        val queryPatternCompiled = Pattern.compile(queryPattern, Pattern.CASE_INSENSITIVE)
        val queryMatcher = queryPatternCompiled.matcher(inThat ?: "")

        return queryMatcher.find()
    }

    /**
     * Tests whole-string equality, ignoring case. A null inThat never matches.
     */
    private fun isExactMatch(findThis: String, inThat: String?): Boolean {
        return inThat != null && findThis.equals(inThat, ignoreCase = true)
    }

    private fun isExactPartMatch(findThis: String, inThat: String?): Boolean {
        // Word boundaries on both sides require findThis to appear as whole words, ignoring case.
        // For example, "back" matches "Lower back pain" but not "backache".
        val partPattern = "\\b${Pattern.quote(findThis)}\\b"
        val partPatternCompiled = Pattern.compile(partPattern, Pattern.CASE_INSENSITIVE)
        val partMatcher = partPatternCompiled.matcher(inThat ?: "")

        return partMatcher.find()
    }

    private fun scoreMatches(scoresList: ArrayList<MatchScore>): Int {
        var sum = 0

        for (score in scoresList) {
            sum += score.value()
        }

        return sum
    }

    private fun splitAndOmit(text: String): ArrayList<String> {
        // Splits on single spaces. Empty pieces from repeated spaces are shorter than
        // MINIMUM_QUERY_LENGTH, so they are removed below along with short words and stop words.
        val list = ArrayList(text.split(" ".toRegex()).dropLastWhile { it.isEmpty() })
        val toRemove = ArrayList<String>()
        for (part in list) {
            if (part.length < MINIMUM_QUERY_LENGTH || stopWords.contains(part)) {
                toRemove.add(part)
            }
        }
        // Removing after the loop avoids changing the list while iterating it, and removeAll drops
        // every copy of a listed piece.
        list.removeAll(toRemove)

        return list
    }

    /**
     * The whole query is tried first and, if it matches, returns at once with a single score. Only
     * when it fails are the remaining query words scored one by one, each adding at most one
     * score. Example: the query "head pain" against "Head pain relief" matches at the start of a
     * word, ignoring case, and scores 9 with no part scores.
     */
    private fun compareQueryToTitle(query: String, title: String?): ArrayList<MatchScore> {
        val list = ArrayList<MatchScore>()

        if (isExactMatch(query, title)) {
            list.add(MatchScore.WHOLE_QUERY_TITLE_EXACT_MATCH)
            return list
        } else if (isStartsWithMatch(query, title)) {
            list.add(MatchScore.WHOLE_QUERY_TITLE_START_MATCH)
            return list
        }

        val subList = splitAndOmit(query)
        for (part in subList) {
            if (isExactPartMatch(part, title)) {
                list.add(MatchScore.PART_QUERY_TITLE_EXACT_MATCH)
            } else if (isStartsWithMatch(part, title)) {
                list.add(MatchScore.PART_QUERY_TITLE_START_MATCH)
            }
        }

        return list
    }

    /**
     * Unlike the title, body areas are scored only word by word, with no whole-query test. The
     * areas are joined with ", " so each query word is searched across all of them at once.
     */
    private fun compareQueryToBodyAreas(query: String, bodyAreas: List<String>?): ArrayList<MatchScore> {
        val list = ArrayList<MatchScore>()

        val joinedBodyAreas = TextUtils.join(", ", bodyAreas)
        val subList = splitAndOmit(query)
        for (part in subList) {
            if (isExactPartMatch(part, joinedBodyAreas)) {
                list.add(MatchScore.PART_QUERY_BODY_AREA_EXACT_MATCH)
            } else if (isStartsWithMatch(part, joinedBodyAreas)) {
                list.add(MatchScore.PART_QUERY_BODY_AREA_START_MATCH)
            }
        }

        return list
    }

    /**
     * Follows the same two-stage pattern as the title, but scores with the category points.
     */
    private fun compareQueryToCategory(query: String, category: String): ArrayList<MatchScore> {
        val list = ArrayList<MatchScore>()

        if (isExactMatch(query, category)) {
            list.add(MatchScore.WHOLE_QUERY_CATEGORY_EXACT_MATCH)
            return list
        } else if (isStartsWithMatch(query, category)) {
            list.add(MatchScore.WHOLE_QUERY_CATEGORY_START_MATCH)
            return list
        }

        val subList = splitAndOmit(query)
        for (part in subList) {
            if (isExactPartMatch(part, category)) {
                list.add(MatchScore.PART_QUERY_CATEGORY_EXACT_MATCH)
            } else if (isStartsWithMatch(part, category)) {
                list.add(MatchScore.PART_QUERY_CATEGORY_START_MATCH)
            }
        }

        return list
    }

    /**
     * The whole-query test here uses isExactPartMatch on the joined keywords. So the query scores
     * 6 when it appears as whole words anywhere in the list, not only when it equals a single
     * keyword.
     */
    private fun compareQueryToKeywords(query: String, keywords: List<String>?): ArrayList<MatchScore> {
        val list = ArrayList<MatchScore>()

        val words = TextUtils.join(", ", keywords)
        if (isExactPartMatch(query, words)) {
            list.add(MatchScore.WHOLE_QUERY_KEYWORD_EXACT_MATCH)
            return list
        } else if (isStartsWithMatch(query, words)) {
            list.add(MatchScore.WHOLE_QUERY_KEYWORD_START_MATCH)
            return list
        }

        val subList = splitAndOmit(query)
        for (part in subList) {
            if (isExactPartMatch(part, words)) {
                list.add(MatchScore.PART_QUERY_KEYWORD_EXACT_MATCH)
            } else if (isStartsWithMatch(part, words)) {
                list.add(MatchScore.PART_QUERY_KEYWORD_START_MATCH)
            }
        }

        return list
    }

    // Orders by rank descending, then by title ascending
    protected inner class ScoreAndTitleComparator : Comparator<CCRowData> {
        override fun compare(a: CCRowData, b: CCRowData): Int {
            // Higher rank sorts first. Equal ranks fall back to String.compareTo on the text,
            // which is case-sensitive and treats null text as empty.
            if (a.rank < b.rank) {
                return 1
            } else if (a.rank > b.rank) {
                return -1
            } else {
                if (a.rank == b.rank) {
                    if ((a.text ?: "").compareTo(b.text ?: "") < 0) {
                        return -1
                    } else if ((a.text ?: "").compareTo(b.text ?: "") > 0) {
                        return 1
                    }
                }
            }

            return 0
        }
    }

    companion object {
        private const val TAG = "ACSearch"

        /**
         * This limit applies both to the whole query and to each query word that splitAndOmit
         * keeps.
         */
        private const val MINIMUM_QUERY_LENGTH = 3
        private const val MINIMUM_TOPIC_SCORE = 2
    }
}
