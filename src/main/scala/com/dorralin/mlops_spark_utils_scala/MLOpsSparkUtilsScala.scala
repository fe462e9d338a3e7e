package com.dorralin.mlops_spark_utils_scala

import scala.collection.JavaConversions._
import scala.collection.mutable

import org.apache.spark.TaskContext
import org.apache.spark.sql.types.DataTypes
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.Encoder
import org.apache.spark.sql.Encoders
import org.apache.spark.sql.Row
import org.apache.spark.util.TaskCompletionListener
import org.apache.log4j.Logger

import com.amazonaws.jmespath.InvalidTypeException
import com.dorralin.mlops.MLOps
import com.dorralin.mlops.stats.FeatureType
import java.util

/**
 * Utilities to allow monitoring of a Spark model with DorraLin MLOps.
 */
object MLOpsSparkUtilsScala {

  /**
   * Returns an instance that is not yet initialised, so callers must call init(). Options that are
   * None are not applied.
   */
  private def configureMLOps(deploymentID: Option[String],
                             modelId: Option[String],
                             channelConfig: Option[String]): MLOps = {
    val mlops = MLOps.getInstance()
    mlops.setSyncReporting()
    if (deploymentID.isDefined) {
      mlops.setDeploymentId(deploymentID.get)
    }
    if (modelId.isDefined) {
      mlops.setModelId(modelId.get)
    }
    if (channelConfig.isDefined) {
      mlops.setChannelConfig(channelConfig.get)
    }
    mlops
  }

  /**
   * Feature types are always set, while the three numeric options are applied only when defined.
   */
  private def configureAggregation(mlops: MLOps,
                                   featureTypes: util.HashMap[String, FeatureType],
                                   distinctCategoryCount: Option[Int] = None,
                                   histogramBinCount: Option[Int] = None,
                                   aggregationMaxRecords: Option[Int] = None): MLOps = {
    mlops.setStatsAggregationFeatureTypes(featureTypes)
    if (distinctCategoryCount.isDefined) {
      mlops.setDistinctCategoryCount(distinctCategoryCount.get)
    }
    if (histogramBinCount.isDefined) {
      mlops.setHistogramBinCount(histogramBinCount.get)
    }
    if (aggregationMaxRecords.isDefined) {
      mlops.setAggregationMaxRecords(aggregationMaxRecords.get)
    }
    mlops
  }

  /**
   * Checks that the columns of the dataframe are valid as input to {@code reportPredictionsScala}.
   * @param dataFrame Input dataframe
   * @param targetColumnNames Name(s) of column(s) for target name (prediction)
   * @param assocIdColName Name of column for association ID
   * @param logger Logger instance
   * @throws NoSuchFieldException Raise an exception if a field is invalid
   * @throws NoSuchElementException Raise an exception if no target column names are given
   * @return (isRegression, hasAssocId)
   */
  private def checkDataframe(dataFrame: DataFrame, targetColumnNames: Array[String],
                             assocIdColName: Option[String], logger: Logger): (Boolean, Boolean) = {
    // false -> classification, true -> regression
    val isRegression = targetColumnNames.length == 1

    // This check runs after isRegression is set. With no names isRegression is false, so an empty
    // array would otherwise proceed as classification with zero classes.
    if (targetColumnNames.isEmpty) {
      throw new NoSuchElementException("Must provide target columns names")
    }

    // Verify target columns exist
    for (targetName <- targetColumnNames) {
      // Null entries in targetColumnNames are skipped here but still count toward the length that
      // decided isRegression, so ["p", null] is handled as classification.
      if (targetName != null) {
        logger.info(s"Target: ${targetName}")
        if (!dataFrame.columns.contains(targetName)) {
          throw new NoSuchFieldException(s"Column: ${targetName} is not part of input Dataframe")
        }

        val targetColType = dataFrame.schema(targetName).dataType
        if (!targetColType.equals(DataTypes.DoubleType)) {
          throw new IllegalArgumentException("Type of target column is not a double, got type " +
            s"[${targetColType}] for column ${targetName}")
        }
      }
    }

    // Verify the assocId column exists
    var hasAssocId = false
    if (assocIdColName.isDefined) {
      if (!dataFrame.columns.contains(assocIdColName.get)) {
        throw new NoSuchFieldException(s"assocIdColName [${assocIdColName.get}] " +
          "is not part of input dataframe")
      }

      // A DataFrame can hold repeated column names, and counting them catches an ambiguous
      // association ID column. Columns [id, x, id] give id a count of 2 and the check below
      // throws.
      val colCount = dataFrame.columns.groupBy(identity).mapValues(_.length)
      // The contains check above guarantees the key is present, so get always finds a count of at
      // least 1.
      val assocIdColCount = colCount.get(assocIdColName.get)
      logger.info(s"colCount: ${colCount}")
      if (assocIdColCount.get != 1) {
        throw new IllegalArgumentException(s"Error assocIdColName [${assocIdColName.get}] " +
          s"appear more than once in dataframe (count ${assocIdColCount})")
      }
      hasAssocId = true
    }
    (isRegression, hasAssocId)
  }

  /**
   * Reports the prediction results of a Spark ML model to the DorraLin MLOps agent.
   *
   * It should be called as follows.
   * {{{
   * import com.dorralin.mlops_spark_utils_scala._
   * MLOpsSparkUtilsScala.reportPredictionsScala(...)
   * }}}
   *
   * @param dataFrame Input dataframe
   * @param deploymentID DorraLin MLOps deployment id to report to; only set if defined.
   * @param modelId DorraLin MLOps model id to report to; only set if defined.
   * @param channelConfig DorraLin MLOps channel config string; only set if defined.
   * @param scoringTime Amount of time it took to make predictions on dataFrame (in seconds)
   * @param targetColumnNames Name(s) of column(s) for target name (prediction)
   * @param assocIdColName Name of column for association ID
   * @param predictionsServiced Number of predictions serviced. If defined, the reported number
   *                            of predictions will be set to this value, otherwise the length
   *                            of dataFrame will be reported.
   * @param groupSize Size to chunk the rows into when calling Java MLOps lib.
   */
  def reportPredictionsScala(dataFrame: org.apache.spark.sql.DataFrame,
                             deploymentID: Option[String],
                             modelId: Option[String],
                             channelConfig: Option[String],
                             scoringTime: Double,
                             targetColumnNames: Array[String],
                             assocIdColName: Option[String] = None,
                             predictionsServiced: Option[Int] = None,
                             groupSize: Option[Int] = Some(10000)): Unit = {
    // The encoder lets mapPartitions build a Dataset[Double] from the returned Java lists, which
    // JavaConversions turns into Scala iterables.
    implicit def outputEncoder: Encoder[Double] = Encoders.scalaDouble
    lazy val logger = Logger.getLogger(getClass.getName);

    val featureSchema = dataFrame.schema
    val fieldPositions = featureSchema.indices
    val fieldNames = featureSchema.fieldNames

    val (isRegression, hasAssocId) = checkDataframe(dataFrame, targetColumnNames, assocIdColName,
                                                    logger)

    // This runs a full Spark job even when predictionsServiced is set, because the override is
    // applied afterwards. The Int override widens to Long.
    var predictionsToReport = dataFrame.count()
    if (predictionsServiced.isDefined) {
      predictionsToReport = predictionsServiced.get
    }

    logger.info(s"isRegression: ${isRegression}")
    logger.info(s"predictionColName.size ${targetColumnNames.length}")
    logger.info(s"predictionColName ${targetColumnNames}")
    logger.info(s"assocIdColName ${assocIdColName}")
    logger.info(s"hasAssocId: ${hasAssocId}")

    // Report the deployment stats from the driver with a short-lived MLOps instance
    val mlops = configureMLOps(deploymentID, modelId, channelConfig).init()
    // Deployment stats are sent once from the driver, and this instance is shut down before the
    // partition job starts. Each task builds its own instance.
    mlops.reportDeploymentStats(predictionsToReport, scoringTime)
    mlops.shutdown()

    // groupSize.get throws if None is passed explicitly, and grouped rejects sizes below 1. The
    // closure captures targetColumnNames, fieldNames and the option arguments, and these are
    // shipped to executors.
    val outputDf = dataFrame.mapPartitions((it: Iterator[Row]) => {
      // Each task creates its own logger and MLOps instance
      val taskLogger = Logger.getLogger(getClass.getName);

      // The driver logger is not referenced in this closure, since a log4j Logger is not
      // serializable.
      val partId = TaskContext.getPartitionId()
      taskLogger.info(s"Inside map iter ${partId}")

      val mlops = configureMLOps(deploymentID, modelId, channelConfig).init()
      // Shutdown is tied to task completion instead of following the grouped loop, because Spark
      // consumes the returned iterator lazily, after this closure has returned. Spark runs the
      // listener on success, failure and cancellation alike.
      TaskContext.get().addTaskCompletionListener(new TaskCompletionListener {
        override def onTaskCompletion(context: TaskContext): Unit = {
          mlops.shutdown()
        }
      });

      // it.grouped will return an Iterator[Seq[Row]] where each chunk has groupSize elements
      // (except possibly the last one). For each chunk we report the predictions to the MLOps
      // java library.
      it.grouped(groupSize.get).flatMap((results: Seq[Row]) => {
        val rowsVector = results.toVector
        val regressionPredictionList = new util.ArrayList[Double](rowsVector.size)
        val classificationPredictionList = new util.ArrayList[util.ArrayList[Double]]()
        val samplesList = new util.ArrayList[java.util.Map[String, Object]]()
        val assocIdList = new util.ArrayList[String](rowsVector.size)

        rowsVector.foreach((row: Row) => {
          val sampleMap = new java.util.HashMap[String, Object]()
          val classificationPrediction = new util.ArrayList[Double](
            util.Collections.nCopies[Double](targetColumnNames.length, 0.0))
          // Fields are visited in schema order, and each class value is set at its target's
          // position in targetColumnNames, the order of the class names.
          for (position <- fieldPositions.map((pos: Int) => (pos, fieldNames(pos)))) {
            val colPosition = position._1

            val fieldName = position._2
            val isFieldTarget = targetColumnNames.contains(fieldName)
            // Because && short-circuits, assocIdColName.get is reached only when hasAssocId is
            // true, and that implies the option is defined.
            val isFieldAssocId = hasAssocId && fieldName.equals(assocIdColName.get)

            // A column that is both a target and the association ID is taken as a target only.
            if (!isFieldTarget && !isFieldAssocId) {
              // Prepare row to contain all features that are not target nor association ID
              sampleMap.put(fieldName, row.get(colPosition).asInstanceOf[Object])
            } else if (isFieldTarget) {
              if (isRegression) {
                // The schema check guarantees DoubleType. A null cell unboxes to 0.0 through
                // asInstanceOf[Double] instead of failing.
                regressionPredictionList.add(row.get(colPosition).asInstanceOf[Double])
              } else {
                classificationPrediction.set(targetColumnNames.indexOf(fieldName),
                                             row.get(colPosition).asInstanceOf[Double])
              }
            } else if (isFieldAssocId) {
              // The association ID column may have any type. A null value throws
              // NullPointerException at toString.
              assocIdList.add(row.get(colPosition).toString)
            }
          }

          // Classification adds one inner list per row, while regression has already added its
          // single value per row.
          if (!isRegression) {
            classificationPredictionList.add(classificationPrediction)
          }
          samplesList.add(sampleMap)
        })

        taskLogger.info("-------------------------------")
        taskLogger.info("regressionPredictionList.size: " + regressionPredictionList.size)
        taskLogger.info("classificationPredictionList.size: " + classificationPredictionList.size)
        taskLogger.debug("classificationPredictionList: " + classificationPredictionList)
        taskLogger.info("assocIdList.size " + assocIdList.size)
        taskLogger.debug("assocIdList: " + assocIdList)
        taskLogger.info("sampleList.size " + samplesList.size)
        taskLogger.info("partId=" + TaskContext.getPartitionId + ", size=" + rowsVector.size)
        taskLogger.info("--------------------------------")

        // JavaConversions views the Java list as a Buffer. toArray plus Arrays.asList then passes
        // a fixed-size copy of the rows to the library.
        val reportedFeatureRows: util.List[util.Map[String, Object]] = samplesList
        if (isRegression) {
          if (hasAssocId) {
            taskLogger.info("calling mlops.reportPredictionsDataList")
            // Regression has no class names, so null is passed as the fourth argument.
            mlops.reportPredictionsDataList(
              util.Arrays.asList((reportedFeatureRows: mutable.Buffer[util.Map[String, Object]]).toArray: _*),
              regressionPredictionList,
              util.Arrays.asList((assocIdList: mutable.Buffer[String]).toArray: _*),
              null.asInstanceOf[util.List[String]])
          } else {
            taskLogger.info("calling mlops.reportPredictionsDataList")
            mlops.reportPredictionsDataList(
              util.Arrays.asList((reportedFeatureRows: mutable.Buffer[util.Map[String, Object]]).toArray: _*),
              regressionPredictionList)
          }
        } else {
          // Class names derived from the target column names, in the same order
          val classNames = (targetColumnNames
            .map((x: String) => x.replace("target_", "")))
            .map((x: String) => x.replace("_PREDICTION", ""))

          // Example: "target_yes_PREDICTION" becomes "yes". replace removes every occurrence, so
          // "target_a_target_b" becomes "a_b".
          if (hasAssocId) {
            taskLogger.info("calling mlops.reportPredictionsDataList")
            mlops.reportPredictionsDataList(
              util.Arrays.asList((reportedFeatureRows: mutable.Buffer[util.Map[String, Object]]).toArray: _*),
              classificationPredictionList, assocIdList,
              util.Arrays.asList(classNames: _*))
          } else {
            taskLogger.info("calling mlops.reportPredictionsDataList")
            mlops.reportPredictionsDataList(
              util.Arrays.asList((reportedFeatureRows: mutable.Buffer[util.Map[String, Object]]).toArray: _*),
              classificationPredictionList)
          }
        }

        // Nothing is emitted; the output only drives the partitions through mapPartitions
        // The list is only given a capacity, so its size is zero. No chunk yields rows and
        // outputDf stays empty.
        new util.ArrayList[Double](results.size)
      })
    })

    // Since outputDf is lazy spark will not call mapPartitions without some sort of action.
    // count() is very efficient since |outputDf| will be relatively small compared to |dataFrame|
    val count = outputDf.count()
    // This count is 0 whatever the input size, because every chunk emits an empty list.
    logger.info(s"Done running mapPartitions count=${count}")
  }

  /**
   * Reports the feature statistics of a Spark ML model to the DorraLin MLOps agent.
   *
   * It should be called as follows.
   * {{{
   * import com.dorralin.mlops_spark_utils_scala._
   * MLOpsSparkUtilsScala.reportPredictionStatisticsScala(...)
   * }}}
   *
   * @param dataFrame Input dataframe
   * @param scoringTime Amount of time it took to make predictions on dataFrame (in seconds)
   * @param targetColumnNames Name(s) of column(s) for target name (prediction).
   * @param predictionsServiced Number of predictions serviced. If defined, the reported number
   *                            of predictions will be set to this value, otherwise the length
   *                            of dataFrame will be reported.
   * @param deploymentID DorraLin MLOps deployment id to report to; only set if defined.
   * @param modelId DorraLin MLOps model id to report to; only set if defined.
   * @param channelConfig DorraLin MLOps channel config string; only set if defined.
   * @param featureTypes A Java HashMap that maps the feature names to be monitored
   *                     to a com.dorralin.mlops.stats.FeatureType that specifies either categorical
   *                     or numeric feature type.
   * @param distinctCategoryCount Optional. The number of distinct categories that will be tracked
   *                              for all categorical features within a batch.
   * @param histogramBinCount Optional. The number of histogram bins to use for all numeric features.
   * @param aggregationMaxRecords Optional. The number of rows per aggregation unit that will be
   *                              used for all monitored features.
   * @param groupSize Size to chunk the rows into when calling Java MLOps lib.
   */
  def reportPredictionStatisticsScala(dataFrame: org.apache.spark.sql.DataFrame,
                                      scoringTime: Double,
                                      targetColumnNames: Array[String],
                                      predictionsServiced: Option[Int] = None,
                                      deploymentID: Option[String],
                                      modelId: Option[String],
                                      channelConfig: Option[String],
                                      featureTypes: util.HashMap[String, FeatureType],
                                      distinctCategoryCount: Option[Int] = None,
                                      histogramBinCount: Option[Int] = None,
                                      aggregationMaxRecords: Option[Int] = None,
                                      groupSize: Option[Int] = Some(10000)): Unit = {
    implicit def outputEncoder: Encoder[Double] = Encoders.scalaDouble
    lazy val logger = Logger.getLogger(getClass.getName);

    val featureSchema = dataFrame.schema
    val fieldPositions = featureSchema.indices
    val fieldNames = featureSchema.fieldNames

    // None is passed for the association ID, so only the target columns are validated and only
    // isRegression is used.
    val (isRegression, _) = checkDataframe(dataFrame, targetColumnNames, None, logger)

    var predictionsToReport = dataFrame.count()
    if (predictionsServiced.isDefined) {
      predictionsToReport = predictionsServiced.get
    }

    logger.info(s"isRegression: ${isRegression}")
    logger.info(s"predictionColName.size ${targetColumnNames.length}")
    logger.info(s"predictionColName ${targetColumnNames}")

    // Report the deployment stats from the driver with a short-lived MLOps instance
    val mlops = configureMLOps(deploymentID, modelId, channelConfig).init()
    mlops.reportDeploymentStats(predictionsToReport, scoringTime)
    mlops.shutdown()

    val outputDf = dataFrame.mapPartitions((it: Iterator[Row]) => {
      // Each task creates its own logger and MLOps instance
      val taskLogger = Logger.getLogger(getClass.getName);

      val partId = TaskContext.getPartitionId()
      taskLogger.info(s"Inside map iter ${partId}")

      // Aggregation settings are applied before init() on each task's instance. The driver-side
      // instance above carries none of them.
      var mlops = configureMLOps(deploymentID, modelId, channelConfig)
      mlops = configureAggregation(mlops, featureTypes, distinctCategoryCount, histogramBinCount,
                                   aggregationMaxRecords)
      mlops = mlops.init()
      TaskContext.get().addTaskCompletionListener(new TaskCompletionListener {
        override def onTaskCompletion(context: TaskContext): Unit = {
          mlops.shutdown()
        }
      });

      // it.grouped will return an Iterator[Seq[Row]] where each chunk has groupSize elements
      // (except possibly the last one). For each chunk we report the predictions to the MLOps
      // java library.
      it.grouped(groupSize.get).flatMap((results: Seq[Row]) => {
        val rowsVector = results.toVector
        val regressionPredictionList = new util.ArrayList[Double](rowsVector.size)
        val classificationPredictionList = new util.ArrayList[util.ArrayList[Double]]()
        val samplesList = new util.ArrayList[java.util.Map[String, Object]]()

        rowsVector.foreach((row: Row) => {
          val sampleMap = new java.util.HashMap[String, Object]()
          val classificationPrediction = new util.ArrayList[Double](
            util.Collections.nCopies[Double](targetColumnNames.length, 0.0))
          for (position <- fieldPositions.map((pos: Int) => (pos, fieldNames(pos)))) {
            val colPosition = position._1

            val fieldName = position._2
            val isFieldTarget = targetColumnNames.contains(fieldName)

            if (!isFieldTarget) {
              // Prepare row to contain all features that are not target
              sampleMap.put(fieldName, row.get(colPosition).asInstanceOf[Object])
            } else {
              if (isRegression) {
                regressionPredictionList.add(row.get(colPosition).asInstanceOf[Double])
              } else {
                classificationPrediction.set(targetColumnNames.indexOf(fieldName),
                                             row.get(colPosition).asInstanceOf[Double])
              }
            }
          }

          if (!isRegression) {
            classificationPredictionList.add(classificationPrediction)
          }
          samplesList.add(sampleMap)
        })

        taskLogger.info("-------------------------------")
        taskLogger.info("regressionPredictionList.size: " + regressionPredictionList.size)
        taskLogger.info("classificationPredictionList.size: " + classificationPredictionList.size)
        taskLogger.debug("classificationPredictionList: " + classificationPredictionList)
        taskLogger.info("sampleList.size " + samplesList.size)
        taskLogger.info("partId=" + TaskContext.getPartitionId + ", size=" + rowsVector.size)
        taskLogger.info("--------------------------------")

        val reportedFeatureRows: util.List[util.Map[String, Object]] = samplesList
        if (isRegression) {
          taskLogger.info("calling mlops.reportPredictionsStatsList")
          mlops.reportPredictionsStatsList(
            util.Arrays.asList((reportedFeatureRows: mutable.Buffer[util.Map[String, Object]]).toArray: _*),
            regressionPredictionList, null)
        } else {
          // Class names derived from the target column names, in the same order
          val classNames = (targetColumnNames
            .map((x: String) => x.replace("target_", "")))
            .map((x: String) => x.replace("_PREDICTION", ""))

          taskLogger.info("calling mlops.reportPredictionsStatsList")
          mlops.reportPredictionsStatsList(
            util.Arrays.asList((reportedFeatureRows: mutable.Buffer[util.Map[String, Object]]).toArray: _*),
            classificationPredictionList,
            java.util.Arrays.asList(classNames: _*))
        }

        // Nothing is emitted; the output only drives the partitions through mapPartitions
        new util.ArrayList[Double](results.size)
      })
    })

    // Since outputDf is lazy spark will not call mapPartitions without some sort of action.
    // count() is very efficient since |outputDf| will be relatively small compared to |dataFrame|
    val count = outputDf.count()
    logger.info(s"Done running mapPartitions count=${count}")
  }

  /**
   * The column names are fixed. associationId, actualValue and timestamp are required, and
   * wasActedOn is optional but must be boolean when present. Returns whether wasActedOn exists.
   */
  private def checkActualsDataframe(dataFrame: DataFrame, logger: Logger): Boolean = {
    if (!dataFrame.columns.contains("associationId")) {
      throw new NoSuchFieldException("association ID column [associationId] is not " +
        "part of input dataframe")
    }

    if (!dataFrame.columns.contains("actualValue")) {
      throw new NoSuchFieldException("value column [actualValue] is not " +
        "part of input dataframe")
    }

    if (!dataFrame.columns.contains("timestamp")) {
      throw new NoSuchFieldException("timestamp column [timestamp] is not " +
          "part of input dataframe")
    }

    var hasActOn = false
    if (dataFrame.columns.contains("wasActedOn")) {
      hasActOn = true
      val colType = dataFrame.schema("wasActedOn").dataType
      if (DataTypes.BooleanType != colType) {
        throw new InvalidTypeException(s"column wasActedOn type is not boolean -> ")
      }
    }
    hasActOn
  }

  /**
   * Reports the association ids and actuals of a Spark ML model to the DorraLin MLOps agent.
   *
   * It should be called as follows.
   * {{{
   * import com.dorralin.mlops_spark_utils_scala._
   * MLOpsSparkUtilsScala.reportActuals(...)
   * }}}
   *
   * @param dataFrame Input dataframe
   * @param deploymentID DorraLin MLOps deployment id to report to; only set if defined.
   * @param modelId DorraLin MLOps model id to report to; only set if defined.
   * @param channelConfig DorraLin MLOps channel config string; only set if defined.
   */
  def reportActuals(dataFrame: org.apache.spark.sql.DataFrame,
                    deploymentID: Option[String],
                    modelId: Option[String],
                    channelConfig: Option[String]): Unit = {
    implicit def outputEncoder: Encoder[Double] = Encoders.scalaDouble
    lazy val logger = Logger.getLogger(getClass.getName);

    // Actuals use a fixed chunk size, and no deployment stats are reported for them.
    val groupSize = 500

    val hasActOn = checkActualsDataframe(dataFrame, logger)

    val outputDf = dataFrame.mapPartitions((it: Iterator[Row]) => {
      // Each task creates its own logger and MLOps instance
      val taskLogger = Logger.getLogger(getClass.getName);

      val partId = TaskContext.getPartitionId()
      taskLogger.info(s"Inside map iter ${partId}")

      val mlops = configureMLOps(deploymentID, modelId, channelConfig).init()
      TaskContext.get().addTaskCompletionListener(new TaskCompletionListener {
        override def onTaskCompletion(context: TaskContext): Unit = {
          mlops.shutdown()
        }
      });

      // it.grouped will return an Iterator[Seq[Row]] where each chunk has groupSize elements
      // (except possibly the last one). For each chunk we report the actuals to the MLOps
      // java library.
      it.grouped(groupSize).flatMap((results: Seq[Row]) => {
        val rowsVector = results.toVector
        val actualsList = new util.ArrayList[java.util.Map[String, Object]]()

        rowsVector.foreach((row: Row) => {
          // Without a wasActedOn column, every actual is reported as not acted on.
          val actOnValue = if (hasActOn) row.getAs[Boolean]("wasActedOn") else false
          // associationId may be any type and is converted with toString, so a null value throws.
          // timestamp is read as a String.
          val actualMap = MLOps.getActualMap(row.getAs[Any]("associationId").toString,
                                             row.getAs[Object]("actualValue"),
                                             actOnValue,
                                             row.getAs[String]("timestamp"))
          actualsList.add(actualMap)
        })

        taskLogger.info("-------------------------------")
        taskLogger.info("actualsList.size: " + actualsList.size)
        taskLogger.info("partId=" + TaskContext.getPartitionId + ", size=" + rowsVector.size)
        taskLogger.info("--------------------------------")

        val reportedActualRows: util.List[util.Map[String, Object]] = actualsList
        taskLogger.info("calling mlops.reportPredictionsDataList")
        mlops.reportActuals(
          util.Arrays.asList((reportedActualRows: mutable.Buffer[util.Map[String, Object]]).toArray: _*))

        // Nothing is emitted; the output only drives the partitions through mapPartitions
        new util.ArrayList[Double](results.size)
      })
    })

    // Since outputDf is lazy spark will not call mapPartitions without some sort of action.
    // count() is very efficient since |outputDf| will be relatively small compared to |dataFrame|
    val count = outputDf.count()
    logger.info(s"Done running mapPartitions count=${count}")
  }
}
