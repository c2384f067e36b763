package com.galvera.Galvera.model;

/**
 * Told which of a model's fields changed, by their JSON names.
 */
public interface ResultListener
{
	/**
	 * Called synchronously by the thread that changed the model.
	 */
	void onVideoFieldsChanged(BaseModel model, String[] fields);
}
