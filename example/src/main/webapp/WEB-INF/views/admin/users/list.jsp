<h1>Users</h1>
