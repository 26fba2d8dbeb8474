/*
 * Holds an image together with its file name and question id.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAImage

class ImageInformation (val faImage: FAImage, val fileName :String, val faQuestionId :String) {}
