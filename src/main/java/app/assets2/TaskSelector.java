/*
 * Handles a check in the task picker by finding the task with the checked id in the fragment's
 * loaded task list and writing its name and id into the task field.
 */
package app.assets2;

import java.util.ArrayList;

import app.data.MaintenanceSchedule;
import app.data.SelectionPanel;

class TaskSelector implements SelectionPanel.ItemActionListener {

    final TaskFragment fragment;

    TaskSelector(TaskFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onItemChecked(long taskId)
    {
        // Every entry with a matching id is written, so with duplicate ids the last one wins.
        for (MaintenanceSchedule.TaskInfo task: (ArrayList<MaintenanceSchedule.TaskInfo>) fragment.tasks) {
            if (task.id == taskId) {
                fragment.taskField.setText(task.name);
                fragment.taskField.setTag(task.id);
            }
        }
    }

    @Override
    public void onSelectionChanged(ArrayList selected)
    {

    }
}
