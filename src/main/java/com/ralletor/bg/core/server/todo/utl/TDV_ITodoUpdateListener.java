package com.ralletor.bg.core.server.todo.utl;

/******************************
* TDV_ITodoUpdateListener<br>
******************************/
public interface TDV_ITodoUpdateListener{

	/**
	 * SetTodoCount updates the number of todos
	 */ 
	public void SetTodoCount(int NoOfTodo);

}// end TDV_ITodoUpdateListener
