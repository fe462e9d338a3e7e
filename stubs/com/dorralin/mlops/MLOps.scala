// Stand-in for the DorraLin MLOps reporting library, which no registry serves. It holds only the
// members that MLOpsSparkUtilsScala calls. Each instance appends its reports, one JSON line each,
// to a file of its own in the folder that "directory=PATH" names in the channel config.
package com.dorralin.mlops

import java.io.Writer
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}
import java.util
import java.util.UUID

import scala.collection.JavaConverters._
import scala.collection.immutable.ListMap

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule

import com.dorralin.mlops.stats.FeatureType

class MLOps private () {
  private var syncReporting = false
  private var deploymentId: String = null
  private var modelId: String = null
  private var channelConfig: String = null
  private var featureTypes: util.Map[String, FeatureType] = new util.HashMap()
  private var distinctCategoryCount = 10
  private var histogramBinCount = 10
  private var aggregationMaxRecords: Option[Int] = None
  private var writer: Writer = null

  def setSyncReporting(): Unit = syncReporting = true
  def setDeploymentId(id: String): Unit = deploymentId = id
  def setModelId(id: String): Unit = modelId = id
  def setChannelConfig(config: String): Unit = channelConfig = config
  def setStatsAggregationFeatureTypes(types: util.Map[String, FeatureType]): Unit = featureTypes = types
  def setDistinctCategoryCount(count: Int): Unit = distinctCategoryCount = count
  def setHistogramBinCount(count: Int): Unit = histogramBinCount = count
  def setAggregationMaxRecords(count: Int): Unit = aggregationMaxRecords = Some(count)

  def init(): MLOps = {
    if (channelConfig == null) {
      throw new IllegalStateException("No channel config set")
    }
    val settings = channelConfig.split(";").map(_.split("=", 2))
      .collect { case Array(key, value) => key.trim -> value.trim }.toMap
    val directory = Files.createDirectories(Paths.get(settings.getOrElse("directory",
      throw new IllegalStateException(s"Channel config [${channelConfig}] names no directory"))))
    writer = Files.newBufferedWriter(directory.resolve(s"mlops-${UUID.randomUUID()}.jsonl"),
                                     StandardCharsets.UTF_8)
    this
  }

  def shutdown(): Unit = {
    if (writer != null) {
      writer.close()
    }
    writer = null
  }

  def reportDeploymentStats(numberOfPredictions: Long, executionTime: Double): Unit =
    write("deployment-stats", "numberOfPredictions" -> numberOfPredictions,
          "executionTime" -> executionTime)

  def reportPredictionsDataList(features: util.List[util.Map[String, Object]],
                                predictions: util.List[_]): Unit =
    reportPredictionsDataList(features, predictions, null, null)

  def reportPredictionsDataList(features: util.List[util.Map[String, Object]],
                                predictions: util.List[_],
                                associationIds: util.List[String],
                                classNames: util.List[String]): Unit = {
    checkLists(features, predictions, associationIds, classNames)
    write("prediction-data", "features" -> features, "predictions" -> predictions,
          "associationIds" -> associationIds, "classNames" -> classNames)
  }

  /** Writes aggregates per unit of aggregationMaxRecords rows, not the rows themselves. */
  def reportPredictionsStatsList(features: util.List[util.Map[String, Object]],
                                 predictions: util.List[_],
                                 classNames: util.List[String]): Unit = {
    checkLists(features, predictions, null, classNames)
    val rows = features.asScala.zip(predictions.asScala)
    val units = rows.grouped(aggregationMaxRecords.getOrElse(math.max(rows.size, 1))).map { unit =>
      val featureStats = featureTypes.asScala.toSeq.sortBy(_._1).map { case (name, featureType) =>
        val values = unit.flatMap((row) => Option(row._1.get(name)))
        name -> (if (featureType == FeatureType.NUMERIC) numeric(values.map(_.toString.toDouble))
                 else categorical(values))
      }
      val predictionValues = unit.flatMap(_._2 match {
        case classValues: util.List[_] => classValues.asScala.zipWithIndex.map { case (value, i) =>
          (if (classNames == null) i.toString else classNames.get(i)) -> value
        }
        case value => Seq("prediction" -> value)
      })
      val predictionStats = predictionValues.map(_._1).distinct.map((name) =>
        name -> numeric(predictionValues.filter(_._1 == name).map(_._2.toString.toDouble)))
      ListMap("rows" -> unit.size, "features" -> ListMap(featureStats: _*),
              "predictions" -> ListMap(predictionStats: _*))
    }
    write("prediction-stats", "units" -> units.toList)
  }

  def reportActuals(actuals: util.List[util.Map[String, Object]]): Unit =
    write("actuals", "actuals" -> actuals)

  private def checkLists(features: util.List[_], predictions: util.List[_],
                         associationIds: util.List[String], classNames: util.List[String]): Unit = {
    if (predictions.size != features.size) {
      throw new IllegalArgumentException(
        s"${predictions.size} predictions for ${features.size} feature rows")
    }
    if (associationIds != null && associationIds.size != features.size) {
      throw new IllegalArgumentException(
        s"${associationIds.size} association ids for ${features.size} feature rows")
    }
    if (classNames != null && predictions.asScala.exists {
          case classValues: util.List[_] => classValues.size != classNames.size
          case _ => false
        }) {
      throw new IllegalArgumentException(s"A prediction does not have ${classNames.size} classes")
    }
  }

  private def numeric(values: Seq[Double]): ListMap[String, Any] = {
    if (values.isEmpty) {
      return ListMap("count" -> 0)
    }
    val (min, max) = (values.min, values.max)
    val width = (max - min) / histogramBinCount
    val bins = values.groupBy((value) =>
      if (width == 0) 0 else math.min(((value - min) / width).toInt, histogramBinCount - 1))
    ListMap("count" -> values.size, "min" -> min, "max" -> max,
            "histogram" -> (0 until histogramBinCount).map(bins.get(_).fold(0)(_.size)))
  }

  private def categorical(values: Seq[Object]): ListMap[String, Any] = {
    val counts = values.groupBy(_.toString).mapValues(_.size).toSeq
      .sortBy((count) => (-count._2, count._1)).take(distinctCategoryCount)
    ListMap("count" -> values.size, "categories" -> ListMap(counts: _*))
  }

  private def write(reportType: String, report: (String, Any)*): Unit = {
    if (writer == null) {
      throw new IllegalStateException("MLOps is not initialised, or was shut down")
    }
    val line = ListMap(Seq("type" -> reportType, "deploymentId" -> deploymentId,
                           "modelId" -> modelId) ++ report: _*)
    writer.write(MLOps.mapper.writeValueAsString(line) + "\n")
    if (syncReporting) {
      writer.flush()
    }
  }
}

object MLOps {
  private val mapper = new ObjectMapper().registerModule(DefaultScalaModule)

  /** A new instance on each call, not yet initialised. */
  def getInstance(): MLOps = new MLOps()

  def getActualMap(associationId: String, actualValue: Object, wasActedOn: Boolean,
                   timestamp: String): util.HashMap[String, Object] = {
    val actual = new util.HashMap[String, Object]()
    actual.put("associationId", associationId)
    actual.put("actualValue", actualValue)
    actual.put("wasActedOn", Boolean.box(wasActedOn))
    actual.put("timestamp", timestamp)
    actual
  }
}
